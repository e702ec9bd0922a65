package cd.eteyeloapp.vbgcollect.helper;

public class RequestCode {
    /**
     * Codes must stay distinct because results are matched on them. They are grouped by hundreds:
     * 1xx persons and lists, 2xx goods, 3xx addresses, 400 articles, 500 pictures.
     */
    public static final int FROM_LIST_FRAGMENT = 100;
    public static final int FROM_PAGE_FRAGMENT = 101;
    /**
     * Select a person
     */
    public static final int SELECT_PERSON = 102;
    /**
     * Search a good among available goods in the app
     */
    public static final int SEARCH_BIEN = 200;
    /**
     * Create a good from application
     */
    public static final int CREATE_BIEN = 201;
    /**
     * Selection of the good from the search result list in the app
     */
    public static final int SELECT_BIEN = 203;
    /** Search for an address */
    public static final int SEARCH_ADDRESS = 300;
    /**
     * Request for creation of a specific address
     */
    public static final int CREATE_ADDRESS = 301;
    /** Search for an article */
    public static final int SEARCH_ARTICLE = 400;
    /** Action for selecting an address from results list */
    public static final int SELECT_ADDRESS = 303;
    /** Request to take a picture */
    public static final int REQUEST_IMAGE_CAPTURE = 500;
}

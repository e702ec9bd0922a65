/*
 * Gathers the application's shared values: input field keys, input length limits, date patterns,
 * step names, server addresses, request paths, authentication status codes and form states. All
 * fields are static and read directly by other classes, and several are not final, so they can be
 * reassigned at run time. The nested classes group keys by purpose. getNowDate is the single
 * method and returns the current day with its time cut to midnight.
 */
package cd.eteyeloapp.vbgcollect.helper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Constants pur application et dédiées à untel type de fiches
 */
public class Constants {

    /** CONTEXTUAL CONSTANTS */
    public final static int FOLDER_LIMIT_YEAR               = 2010;
    /**
     * Each id is the prefix edittext_field_ followed by the number in its name, e.g.
     * EDITTEXT_FIELD_ID_42 holds edittext_field_42, the same text as FGenDate.DATE_NAISSANCE.
     * These fields are not final, so they are not compile-time constants.
     */
    public static String EDITTEXT_FIELD_ID_42               = "edittext_field_42";// Date de naissance
    public static String EDITTEXT_FIELD_ID_55               = "edittext_field_55";
    public static String EDITTEXT_FIELD_ID_138              = "edittext_field_138";
    public static String EDITTEXT_FIELD_ID_149              = "edittext_field_149";
    public static String EDITTEXT_FIELD_ID_143              = "edittext_field_143";
    public static String EDITTEXT_FIELD_ID_174              = "edittext_field_174";
    public static String EDITTEXT_FIELD_ID_175              = "edittext_field_175";
    public static String EDITTEXT_FIELD_ID_176              = "edittext_field_176";
    public static String EDITTEXT_FIELD_ID_191              = "edittext_field_191";
    public static String EDITTEXT_FIELD_ID_192              = "edittext_field_192";
    public static String EDITTEXT_FIELD_ID_193              = "edittext_field_193";
    public static String EDITTEXT_FIELD_ID_195              = "edittext_field_195";
    public static String EDITTEXT_FIELD_ID_196              = "edittext_field_196";
    public static String EDITTEXT_FIELD_ID_163              = "edittext_field_163";
    public static String EDITTEXT_FIELD_ID_164              = "edittext_field_164";
    public static String EDITTEXT_FIELD_ID_218              = "edittext_field_218";
    public static String EDITTEXT_FIELD_ID_219              = "edittext_field_219";
    public static String EDITTEXT_FIELD_ID_223              = "edittext_field_223";
    public static String EDITTEXT_FIELD_ID_224              = "edittext_field_224";
    /**
     * Holds the same key string as both FGenAge constants.
     */
    public static String EDITTEXT_FIELD_ID_194              = "edittext_field_194"; // Age présumé
    public static String EDITTEXT_FIELD_ID_47               = "edittext_field_47";
    public static String EDITTEXT_FIELD_ID_45               = "edittext_field_45";
    public static String EDITTEXT_FIELD_ID_46               = "edittext_field_46";
    public static String EDITTEXT_FIELD_ID_43               = "edittext_field_43";
    public static String EDITTEXT_FIELD_ID_68               = "edittext_field_68";
    /** Nombre maximum de caractères autorisés dans un champ de saisie de chiffres */
    public static int FIELD_MAX_LENGTH_2                    = 2;
    /**
     * Like FIELD_MAX_LENGTH_2, each limit is a mutable static int whose value matches the number
     * in its name. They are not listed in order of size.
     */
    public static int FIELD_MAX_LENGTH_3                    = 3;
    public static int FIELD_MAX_LENGTH_8                    = 8;
    public static int FIELD_MAX_LENGTH_4                    = 4;

    /** Formats de date */
    public static final String DEFAULT_DATE_FORMAT_YYYYMM   = "yyyyMM";
    /**
     * Pattern letters are case-sensitive: MM is the two-digit month while mm would mean minutes.
     */
    public static final String DEFAULT_DATE_FORMAT_EN       = "yyyy-MM-dd";
    /**
     * Same fields as the EN pattern but in day-first order, so text written with one pattern
     * cannot be parsed back with the other.
     */
    public static final String DEFAULT_DATE_FORMAT_FR       = "dd-MM-yyyy";
    /**
     * HH is the 24-hour clock; hh would give 12-hour values with no AM/PM marker.
     */
    public static final String DEFAULT_LONG_DATE_FORMAT_EN  = "yyyy-MM-dd HH:mm:ss";
    public static final String DEFAULT_LONG_DATE_FORMAT_FR  = "dd-MM-yyyy HH:mm:ss";
    /*** Format de date complet */
    public static final String DEFAULT_FULL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * In DEFAULT_FULL_DATE_FORMAT, 'T' and 'Z' are quoted literals, so the Z is printed as a fixed
     * letter and no zone offset is computed. This pattern keeps the same layout but drops the
     * milliseconds and the Z.
     */
    public static final String DEFAULT_FULL_DATE_TZ_FORMAT_FR = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Clés des champs de saisie de date
     */
    public static class FGenDate {
        /**
         * A8 is given as a literal. B5, C1, E5 and H2 are aliases for constants declared further
         * down; those are compile-time constants, so the forward references compile and each alias
         * carries the same string, e.g. C1 holds edittext_field_42.
         */
        public final static String A8 = "edittext_field_37";
        /**
         * Date du même incident
         */
        public final static String B5 = FGenDate.DATE_MEME_INCIDENT;
        /**
         * Date de naissance
         */
        public final static String C1 = FGenDate.DATE_NAISSANCE;
        /**
         * Date de l'incident le plus récent (E5)
         */
        public final static String E5 = FGenDate.DATE_INCIDENT_PLUS_RECENT;
        /***
         * Date de fin de la FICHE
         */
        public final static String H2 = FGenDate.DATE_FIN_FICHE;
        /**
         * Incident le plus récent
         */
        public final static String DATE_INCIDENT_PLUS_RECENT = "edittext_field_57";
        /**
         * Date de fin de la FICHE
         */
        public final static String DATE_FIN_FICHE = "edittext_field_79";
        /**
         * Date de naissance
         */
        public final static String DATE_NAISSANCE = "edittext_field_42";
        /**
         * Date du même incident
         */
        public final static String DATE_MEME_INCIDENT = "edittext_field_41";
    }

    /**
     * Pour calculer l'age
     */
    public static class FGenAge {
        /**
         * Age présumé de l'auteur présumé
         */
        public final static String AGE_PRESUME_AUTEUR = "edittext_field_194";
        /**
         * Shares its key string with AGE_PRESUME_AUTEUR and EDITTEXT_FIELD_ID_194.
         */
        public final static String AGE_SURVIVANT = "edittext_field_194";
    }


    /** STATIC CONSTANTS */
    public static String DEFAULT_PASSWORD                   = "123456";
    /**
     * Every step name is a distinct lowercase string, so equals tells any two steps apart.
     */
    public static final String STEP_FORM                    = "form";
    public static final String STEP_NEW_VICTIM              = "new_victim";
    public static final String STEP_SEARCH_SURVIVOR         = "search_survivor";
    public static final String STEP_FORM_LIST               = "form_list";
    public static final String STEP_DASHBOARD               = "dashboard";
    public static final String STEP_REPORT                  = "report";
    public static final String STEP_REPORT_LIST             = "report_list";
    public static final String STEP_VICTIMS_LIST            = "victims_list";
    public static final String STEP_EMPTY                   = "empty";
    public static final String STEP_IMPORT                  = "import";
    public static final String STEP_EXPORT                  = "export";
    /**
     * One shared day/month/year formatter with slashes and the French locale. It differs from
     * DEFAULT_DATE_FORMAT_FR, which uses hyphens.
     */
    public static DateFormat formatter                      = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
    /**
     * A fixed-size list from Arrays.asList, so add or remove throw UnsupportedOperationException.
     * Index 0 is Janvier, so a zero-based month number indexes it directly and a one-based number
     * must first be reduced by one.
     */
    public static List<String> months                       = Arrays.asList("Janvier", "Février", "Mars", "Avril", "Mai", "Juin",
            "Juillet", "Août", "Septembre", "Octobre", "Novembre", "Décembre");

    // SERVER ADDRESS
    public static String SERVER_ADDRESS_APN                 = "172.24.98.35:9001";
    /**
     * Plan de données par défaut
     */
    public static String SERVER_ADDRESS_INTERNET            = "203.0.113.10:9001";
    /**
     * Like the other server addresses, held as host and port with no scheme.
     */
    public static String SERVER_ADDRESS_INTERNET_TEST       = "203.0.113.20:9001";
    public static int VOLLEY_RETRY_POLICY                   = 60000;

    // READER REQUESTS
    public static String URL_REQUEST_SEND_DATA              = "/pos-admin/api/ticket/create/";
    /**
     * Request paths start with a slash and hold no host. INIT_DATA also carries its query string,
     * and the two pos-admin paths end with a slash.
     */
    public static String URL_REQUEST_INIT_DATA              = "/api/Forms?template=0";
    public static String URL_REQUEST_GET_AREAS              = "/api/V2/Areas/ByType";
    public static String URL_REQUEST_FORM_VICTIMS           = "/api/FormVictims";
    public static String URL_REQUEST_VICTIMS                = "/api/Victims";
    public static String URL_REQUEST_VICTIMS_BULK           = "/api/Victims/bulk";
    public static String URL_REQUEST_GET_FORM_VALUES        = "/api/formValues";
    public static String URL_REQUEST_GET_FOLDERS            = "/api/Folders";
    public static String URL_REQUEST_FORM_VALUES_BULK       = "/api/FormValues/bulk";
    /**
     * A versioned v2 path, separate from URL_REQUEST_FORM_VICTIMS although both end in
     * FormVictims.
     */
    public static String URL_REQUEST_SEARCH_SURVIVOR_FILES  = "/api/v2/FormVictims";
    public static String URL_REQUEST_LOGIN                  = "/api/Users/authenticate";
    public static String URL_REQUEST_CHANGE_PASSWORD        = "/pos-admin/api/user/changePassword/";
    public static String URL_REQUEST_APP_VERSION            = "/api/AppVersions/latest";

    /**
     * AUTH CODES
     */
    public static class Auth {
        /**
         * Each code is the constant's name in lower case with hyphens, e.g. LOGIN_NOT_EXIST holds
         * login-not-exist.
         */
        public static final String PASSWORD_NOT_OK         = "password-not-ok";
        public static final String PASSWORD_OK             = "password-ok";
        public static final String LOGIN_NOT_EXIST         = "login-not-exist";
        public static final String LOGIN_OK                = "login-ok";
        public static final String LOGIN_NOT_OK            = "login-not-ok";
        public static final String LOGIN_PASSWORD_OK       = "login-password-ok";
        public static final String LOGIN_OR_PASSWORD_NOT_OK= "login-or-password-not-ok";
    }

    // State of a form
    public static class FormState {
        /**
         * Inside Constants the simple name FormState means this nested class of String constants,
         * not the FormState enum of the same package.
         */
        public static final String EDITION                 = "edition";
        public static final String CREATION                = "creation";
        public static final String SAVED                   = "saved";
        public static final String FILLED                  = "filled";
        public static final String RESEARCH                = "research";
    }

    /**
     * Formats the current instant at day precision and parses it back, which drops hours, minutes,
     * seconds and milliseconds; e.g. a call at 14:35:10 returns 00:00:00 of the same day in the
     * default time zone. The declared ParseException comes from parse.
     */
    public static Date getNowDate() throws ParseException {
        // This local formatter hides the static formatter field, whose pattern uses slashes; the
        // hyphenated pattern here is built anew on every call.
        final SimpleDateFormat formatter = new SimpleDateFormat(
                "dd-MM-yyyy");
        return formatter.parse(formatter.format(new Date()));
    }

}

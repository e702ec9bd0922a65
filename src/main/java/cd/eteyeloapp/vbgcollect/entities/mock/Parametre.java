package cd.eteyeloapp.vbgcollect.entities.mock;

/**
 * Une ligne de la liste des paramètres
 */
public class Parametre {

    private int id;

    private int iconRes;

    private String title;

    /**
     * Never set by the constructor, so the row shows no subtitle.
     */
    private String subtitle;

    public Parametre(int id, int iconRes, String title) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}

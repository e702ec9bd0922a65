package cd.eteyeloapp.vbgcollect.app;

import cd.eteyeloapp.vbgcollect.entities.Utilisateur;

/**
 * Etat global de l'application
 */
public class AppSettings {

    /**
     * Utilisateur de la session en cours ; null tant que personne n'est connecté.
     */
    public static Utilisateur userConnected;
}

package cd.eteyeloapp.vbgcollect.database;

import android.content.Context;
import android.util.Log;

public class KeyGenerator<T> {

    public static final String TAG = KeyGenerator.class.getSimpleName(); // log tag
    private static KeyGenerator instance=null;

    public static KeyGenerator getInstance() {

        if (instance == null) {
            instance = new KeyGenerator();
        }

        return instance;
    }
	
	/**
	 * Falls back to the database's last key for this table and prefix only when lastCode is null.
	 * The number starts right after the prefix, as in the keys returned here, is incremented, and
	 * is left-padded with zeros to taillemax. Example: prefixe "AB", last key "AB007", taillemax 3
	 * gives "007", then 8, then "008", and returns "AB008".
	 */
	public static String GenerateCode(String tableName, Context inContext, String prefixe, String lastCode, int taillemax) {
		String lastKey = lastCode;

        DatabaseManager.init(inContext);

		try {
			if (lastKey == null) {
				lastKey = DatabaseManager.getInstance().getLastRow(tableName, prefixe);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			Log.w(TAG, "Exception Message: " + e.getMessage());
		}


        int nb =1;
		String nouvelleref;
        
        if (lastKey != null) {
			Log.w(TAG, "lastkey : " + lastKey + " nbr key : " + lastKey.length());
        	String numberPart = lastKey.substring(prefixe.length());
            // parseInt throws NumberFormatException if the remainder is not all digits. Nothing
            // here catches it.
            nouvelleref = String.valueOf(Integer.parseInt(numberPart) + nb);

        } else {
            // La table est vide
        	Log.w(TAG, "lastkey est nulle");
            nouvelleref = String.valueOf(nb);
        }

        // If the number is already longer than taillemax, this is negative: nothing is padded and
        // nothing is cut.
        int nbr0soustraire = taillemax - nouvelleref.length();

        for (int i = 1; i <= nbr0soustraire; i++) {
            nouvelleref = "0" + nouvelleref;
        }
		
		Log.w(TAG, tableName + " - Generated key : "+prefixe + nouvelleref);
        return prefixe + nouvelleref;    

    }

    /**
     * Same rules as the static variant, but it always asks the database for the last key.
     */
    public String GenerateCode(String tableName, Context inContext, String prefixe, int taillemax) {
        String lastKey = null;

        DatabaseManager.init(inContext);

        try {

            lastKey = DatabaseManager.getInstance().getLastRow(tableName, prefixe);

        } catch (Exception e) {
            System.out.println(e.getMessage());
            Log.w(TAG, "Exception Message: " + e.getMessage());
        }


        int nb =1;
        String nouvelleref;

        if (lastKey != null) {
            Log.w(TAG, "lastkey : " + lastKey + " nbr key : " + lastKey.length());
            String numberPart = lastKey.substring(prefixe.length());
            nouvelleref = String.valueOf(Integer.parseInt(numberPart) + nb);

        } else {
            // La table est vide
            Log.w(TAG, "lastkey est nulle");
            nouvelleref = String.valueOf(nb);
        }

        int nbr0soustraire = taillemax - nouvelleref.length();

        for (int i = 1; i <= nbr0soustraire; i++) {
            nouvelleref = "0" + nouvelleref;
        }

        Log.w(TAG, tableName + " - Generated key : "+prefixe + nouvelleref);
        return prefixe + nouvelleref;

    }
}

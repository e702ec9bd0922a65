package cd.eteyeloapp.vbgcollect.utils;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;

import androidx.annotation.NonNull;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import cd.eteyeloapp.vbgcollect.R;
import cd.eteyeloapp.vbgcollect.activities.LoginActivity;
import cd.eteyeloapp.vbgcollect.entities.Folder;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.FormValues;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Fonctions utilitaires de l'application
 */
public class Utils {

    /**
     * Demande au lanceur d'ajouter un raccourci vers l'écran de connexion. Sans lanceur qui accepte
     * les raccourcis épinglés, rien n'est ajouté.
     */
    public static void addAppShortcut(Context context) {
        Intent shortcutIntent = new Intent(context, LoginActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "login")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(shortcutIntent)
                .build();

        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }

    /**
     * Boîte de dialogue pour modifier l'adresse du serveur (hôte:port) enregistrée sous
     * "SERVER_ADDRESS".
     */
    public static void openIPAdressDialog(Context context) {
        SharedPreferenceHelper.initialize(context);

        new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content("Adresse du serveur")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("adresse:port", SharedPreferenceHelper.get("SERVER_ADDRESS"), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        SharedPreferenceHelper.save("SERVER_ADDRESS", input.toString().trim());
                    }
                })
                .positiveText(R.string.alert_dialog_ok)
                .negativeText(R.string.alert_dialog_cancel)
                .show();
    }

    /**
     * Compare deux dates : -1 si la première vient avant la seconde, 0 si elles sont égales, 1 si
     * elle vient après. Avec dateOnly, seul le jour compte et l'heure est ignorée.
     */
    public static int compareDates(Date date1, Date date2, boolean dateOnly) {
        if (dateOnly) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.FRENCH);
            return Integer.signum(formatter.format(date1).compareTo(formatter.format(date2)));
        }
        return date1.compareTo(date2);
    }

    /**
     * Age à la date de référence : le nombre d'années révolues ("5"), sous un an le nombre de mois
     * suivi de M ("3M"), sous un mois le nombre de jours suivi de J ("12J"). Une naissance après
     * la date de référence donne un nombre d'années négatif ("-1").
     */
    public static String getAgeMonthByDate(Date birth, Date reference) {
        Calendar birthCalendar = Calendar.getInstance();
        birthCalendar.setTime(birth);
        Calendar referenceCalendar = Calendar.getInstance();
        referenceCalendar.setTime(reference);

        int years = referenceCalendar.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR);
        int months = referenceCalendar.get(Calendar.MONTH) - birthCalendar.get(Calendar.MONTH);
        int days = referenceCalendar.get(Calendar.DAY_OF_MONTH) - birthCalendar.get(Calendar.DAY_OF_MONTH);

        // Un jour du mois pas encore atteint : on emprunte les jours du mois précédent
        if (days < 0) {
            Calendar previousMonth = (Calendar) referenceCalendar.clone();
            previousMonth.add(Calendar.MONTH, -1);
            days += previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            months--;
        }
        if (months < 0) {
            months += 12;
            years--;
        }

        if (years != 0) return String.valueOf(years);
        if (months > 0) return months + "M";
        return days + "J";
    }

    /**
     * La même date à minuit (heure retirée).
     */
    public static Date getSimpleDate(Date date) throws ParseException {
        final SimpleDateFormat formatter = new SimpleDateFormat(Constants.DEFAULT_DATE_FORMAT_FR, Locale.FRENCH);
        return formatter.parse(formatter.format(date));
    }

    /**
     * Le dossier du mois yyyyMM (ex. 202303 : "Mars 2023", du 1er au 31 mars). Null pour un mois
     * hors de 1 à 12 ou une année avant Constants.FOLDER_LIMIT_YEAR.
     */
    public static Folder createFolder(int yyyyMM) {
        int year = yyyyMM / 100;
        int month = yyyyMM % 100;
        if (year < Constants.FOLDER_LIMIT_YEAR || month < 1 || month > 12) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        Date startDate = calendar.getTime();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date endDate = calendar.getTime();

        return new Folder(yyyyMM, Constants.months.get(month - 1) + " " + year, startDate, endDate);
    }

    /**
     * Code unique pour les identifiants locaux (UUID).
     */
    public static String generateRandomString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Le champ d'id fieldId dans la liste, ou null.
     */
    public static FormField searchFormField(List<FormField> formFields, int fieldId) {
        for (FormField formField : formFields) {
            if (formField.getId() == fieldId) return formField;
        }
        return null;
    }

    /**
     * La première valeur du champ fieldId, ou null.
     */
    public static FormValues searchFormValuesFromFieldId(List<FormValues> formValues, Integer fieldId) {
        for (FormValues formValue : formValues) {
            if (formValue.getIdFormField().getId().equals(fieldId)) return formValue;
        }
        return null;
    }

    /**
     * Toutes les valeurs du champ fieldId (liste vide si aucune).
     */
    public static List<FormValues> searchFormValuesListFromFieldId(List<FormValues> formValues, Integer fieldId) {
        List<FormValues> result = new ArrayList<>();
        for (FormValues formValue : formValues) {
            if (formValue.getIdFormField().getId().equals(fieldId)) result.add(formValue);
        }
        return result;
    }

    /**
     * La valeur du champ fieldId qui porte la valeur prédéfinie donnée, ou null.
     */
    public static FormValues searchFormValuesWithValeurPredefinie(List<FormValues> formValues, ValeurPredefinie valeurPredefinie, Integer fieldId) {
        for (FormValues formValue : formValues) {
            if (formValue.getIdFormField().getId().equals(fieldId) && valeurPredefinie.equals(formValue.getIdValeurPredefinie())) return formValue;
        }
        return null;
    }
}

package cd.eteyeloapp.vbgcollect.app;

import android.net.Uri;

import cd.eteyeloapp.vbgcollect.entities.Victim;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.ServerCallback;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requêtes envoyées au serveur, à l'adresse "http://" + SERVER_ADDRESS + Constants.URL_REQUEST_*.
 * Chaque réponse arrive sur le fil principal : le corps de la réponse à onSuccess, le message du
 * serveur (ou celui de l'erreur) à onError.
 */
public class AppQueries {

    private static RequestQueue requestQueue;

    //Authentification : {"username": "", "password": ""}
    public static void login(String json, ServerCallback serverCallback) {
        sendRequest(Request.Method.POST, Constants.URL_REQUEST_LOGIN, json, serverCallback);
    }

    //Configuration : formulaires, groupes, champs et valeurs prédéfinies
    public static void initializeData(ServerCallback serverCallback) {
        sendRequest(Request.Method.GET, Constants.URL_REQUEST_INIT_DATA, null, serverCallback);
    }

    //Territoires du type donné
    public static void loadTerritorial(ServerCallback serverCallback, int areaType) {
        sendRequest(Request.Method.GET, Constants.URL_REQUEST_GET_AREAS + "/" + areaType, null, serverCallback);
    }

    //Nouveau mot de passe de l'utilisateur
    public static void changePassword(String userId, String newPassword, ServerCallback serverCallback) {
        JSONObject data = new JSONObject();
        try {
            data.put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(Request.Method.POST, Constants.URL_REQUEST_CHANGE_PASSWORD + Uri.encode(userId), data.toString(), serverCallback);
    }

    //Code du/de la survivant(e) ou du rapport
    public static void postVictims(Victim victim, ServerCallback serverCallback) {
        String json = new GsonBuilder().setDateFormat(Constants.DEFAULT_FULL_DATE_FORMAT).create().toJson(victim);
        sendRequest(Request.Method.POST, Constants.URL_REQUEST_VICTIMS, json, serverCallback);
    }

    //Liste des valeurs d'un formulaire
    public static void postFormValues(String json, ServerCallback serverCallback) {
        sendRequest(Request.Method.POST, Constants.URL_REQUEST_FORM_VALUES_BULK, json, serverCallback);
    }

    //Formulaire rempli et ses valeurs ; method : "POST" ou "PUT"
    public static void postFormVictims(String json, String method, ServerCallback serverCallback) {
        int requestMethod = method.equals("PUT") ? Request.Method.PUT : Request.Method.POST;
        sendRequest(requestMethod, Constants.URL_REQUEST_FORM_VICTIMS, json, serverCallback);
    }

    //Fiches enregistrées sur le serveur pour le code du/de la survivant(e)
    public static void searchSurvivorFiles(String code, ServerCallback serverCallback) {
        sendRequest(Request.Method.GET, Constants.URL_REQUEST_SEARCH_SURVIVOR_FILES + "?code=" + Uri.encode(code), null, serverCallback);
    }

    //Dernière version de l'application : {"versionCode": "", "versionName": "", "size": ""}
    public static void checkAppVersion(ServerCallback serverCallback) {
        sendRequest(Request.Method.GET, Constants.URL_REQUEST_APP_VERSION, null, serverCallback);
    }

    /**
     * File HurlStack montée ici : Volley.newRequestQueue nomme aussi AndroidHttpClient, absent
     * d'Android depuis la version 9. Les réponses ne sont pas gardées en cache.
     */
    private static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Le corps JSON (null pour un GET) part avec le jeton reçu à l'authentification. Aucune
     * nouvelle tentative n'est faite, pour ne pas enregistrer deux fois les mêmes données.
     */
    private static void sendRequest(int method, String path, final String body, final ServerCallback serverCallback) {
        String url = "http://" + SharedPreferenceHelper.get("SERVER_ADDRESS") + path;

        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                serverCallback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                serverCallback.onError(getErrorMessage(error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (SharedPreferenceHelper.contains("TOKEN"))
                    headers.put("Authorization", "Bearer " + SharedPreferenceHelper.get("TOKEN"));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_RETRY_POLICY, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    //Message du serveur {"message": ""} s'il y en a un, sinon celui de l'erreur
    private static String getErrorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject response = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                if (response.has("message"))
                    return response.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }
}

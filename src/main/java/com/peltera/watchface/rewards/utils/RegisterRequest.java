/*
 * Volley string request that POSTs email, name and password as form parameters to a fixed
 * registration URL and passes the response body to the given listener. No error listener is set.
 */
package com.peltera.watchface.rewards.utils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends StringRequest {
    private final String TAG = "RegisterRequest";

    private static final String REGISTER_REQUEST_URL = "https://www.app-host.example/register.php";
    private Map<String, String> params;

    public RegisterRequest(String email, String name, String password, Response.Listener<String> listener){
        super(Method.POST, REGISTER_REQUEST_URL, listener, null);
        params = new HashMap<>();
        params.put("email", email);
        params.put("name", name);
        params.put("password", password);
    }

    /**
     * Volley calls this to build the POST body; it returns the map filled in the constructor.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}

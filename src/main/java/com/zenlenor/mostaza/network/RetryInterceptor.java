/*
 * Re-sends a request while the server answers 500, pausing 300 ms after each such reply, and keeps
 * the first reply with any other status. Paths containing login/facebook/ get six tries instead of
 * three. A thrown exception counts as a failed try. The kept response then goes through the same
 * Gson check as the other interceptors.
 */
package com.zenlenor.mostaza.network;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        int counter = 0;
        boolean is_facebook_login = false;

        if (request.url().encodedPath().contains("login/facebook/")) {
            is_facebook_login = true;
        }

        // Facebook login gets three extra attempts
        if (is_facebook_login) {
            counter = -3;
        }

        // The counter runs from 0, or -3, up to 2, which gives three or six attempts; a non-500
        // reply sets it to 3 and the finally block bumps it to 4, which ends the loop.
        while (counter < 3) {
            try {
                // Closes the previous 500 reply before the next attempt so that its connection is
                // released.
                if (response != null) response.close();
                response = chain.proceed(request);
                if(response.code() == 500) {
                    Log.d("intercept", "Request is not successful - " + counter);
                    Thread.sleep(300);
                }
                if (response.isSuccessful() || response.code() != 500) {
                    counter = 3;
                }
            } catch(Exception e) {
                Log.d("intercept", "Request is not successful - " + counter);
            } finally {
                counter++;
            }
        }

        try {
            Gson gson = new Gson();
            String gsonResult = gson.toJson(response.body());
            if(gsonResult.length() == 0) {
                throw new IOException("Server error code:");
            }
        } catch (Exception e) {
            if (response != null) response.close();
            throw new IOException("Server error code:");
        } catch (Error error) {
            throw new IOException("Server error code:");
        }
        // Reached when every attempt threw and left response null.
        if(response == null) {
            throw new IOException("Server error code:");
        }

        return response;
    }
}

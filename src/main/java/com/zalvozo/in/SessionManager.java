package com.zalvozo.in;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

// The signed-in agent, kept in the preferences file "session" under the keys eid, mob and uidname.
public class SessionManager {
    SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        for (String key : new String[]{"eid", "mob", "uidname"}) {
            user.put(key, pref.getString(key, null));
        }
        return user;
    }
}

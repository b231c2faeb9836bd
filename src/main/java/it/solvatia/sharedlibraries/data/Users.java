/*
 * A list of UserData searched by username with linear scans. put either adds a user or replaces
 * the one with the same username, then keeps each address on at most one user. Other lookups check
 * whether any user has a given password or username, or whether a user other than a given one has
 * configuration enabled.
 */
package it.solvatia.sharedlibraries.data;

import java.util.ArrayList;

public class Users extends ArrayList<UserData> {

    public Users() {
        super();
    }

    /**
     * Starts the list with exactly this one user.
     */
    public Users(UserData user) {
        this.add(user);
    }


    public void put(UserData user) {
        // A replacement keeps the old user's position in the list.
        UserData u = get(user.getUsername());

        if (u == null)
            this.add(user);
        else {
            //Sostituisco l'utente esistente con i nuovi dati
            int index = this.indexOf(u);
            this.set(index, user);
        }

        //Un indirizzo appartiene a un solo utente: lo tolgo agli altri utenti
        for (UserData uData : this) {
            // For example, if alice has address A and bob is put with address A, alice's address
            // becomes empty; bob is skipped by the username check.
            if (!uData.getUsername().equals(user.getUsername())
                    && uData.getAddress().equals(user.getAddress())) {
                uData.setAddress("");
            }
        }
    }

    /**
     * Unlike put, edit does nothing when the username is absent, does not clear duplicate
     * addresses, and may store a record under a different username.
     */
    public void edit(String username, UserData user) {
        UserData u = get(username);
        if (u != null) {
            int index = this.indexOf(u);
            this.set(index, user);
        }
    }

    /**
     * Returns the first user with exactly this username, or null when none matches.
     */
    public UserData get(String username) {
        UserData data = null;

        for (UserData u : this) {
            if (u.getUsername().equals(username)) {
                data = u;
                break;
            }
        }

        return data;
    }

    public boolean containsPassword(String password) {
        boolean res = false;

        for (UserData u : this) {
            if ((u.getPassword().equals(password))) {
                res = true;
                break;
            }
        }

        return res;
    }

    public boolean containsUsername(String username) {
        boolean res = false;

        for (UserData u : this) {
            if ((u.getUsername().equals(username))) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * An empty list, or one holding only the named user, gives false.
     */
    public boolean hasConfigPermissionWithoutUser(String username){
        boolean res = false;

        for (UserData u : this) {
            if (!u.getUsername().equals(username)
                    && (u.getConfigurationEnabled())) {
                res = true;
                break;
            }
        }

        return res;
    }
}

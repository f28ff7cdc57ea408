// Stand-in for a Google+ person (never returned here; see Plus).
package com.google.android.gms.plus.model.people;

public interface Person {

    int getGender();

    String getBirthday();
}

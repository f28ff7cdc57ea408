// Stand-in for Google+ people (the service is gone): there is never a current person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class People {

    public Person getCurrentPerson(GoogleApiClient client) {
        return null;
    }
}

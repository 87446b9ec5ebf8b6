// Stand-in for the Parse Android SDK: access rights; every object kept on this device belongs to
// its one user, so no rights are checked.
package com.parse;

public class ParseACL {

    public void setPublicReadAccess(boolean allowed) {
    }

    public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
    }
}

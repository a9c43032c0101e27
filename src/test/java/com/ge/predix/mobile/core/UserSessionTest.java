package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class UserSessionTest {

    /** Sessions made from the same user info are equal, so a hash set keeps one of them. */
    @Test
    public void sessionsOfTheSameUserInfoAreOneInAHashSet() {
        // The two JSON objects are separate instances with equal content, so the set keeps one
        // only if sessions compare and hash by that content.
        Set<UserSession> sessions = new HashSet<UserSession>();
        sessions.add(new UserSession(new JSONObject("{\"UserName\":\"demo\",\"role\":\"tester\"}")));
        sessions.add(new UserSession(new JSONObject("{\"UserName\":\"demo\",\"role\":\"tester\"}")));
        assertEquals(1, sessions.size());
    }
}

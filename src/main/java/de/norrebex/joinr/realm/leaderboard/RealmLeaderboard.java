/*
 * Realm model of one group's leaderboard: a row keyed by group id with a list of point entries. It
 * has no setters. RealmLeaderboardHelper creates it with the group id as primary key and replaces
 * its entries inside write transactions.
 */
package de.norrebex.joinr.realm.leaderboard;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmLeaderboard extends RealmObject {

    @PrimaryKey
    private String groupId;

    private RealmList<RealmLeaderboardEntry> entries;

    /*******************************************************************
     * public RealmLeaderboard()
     *******************************************************************/

    public RealmLeaderboard() {
    }

    /*******************************************************************
     * RealmList<RealmLeaderboardEntry> getEntries()
     *******************************************************************/

    public RealmList<RealmLeaderboardEntry> getEntries() {
        return entries;
    }

    /*******************************************************************
     * String getGroupId()
     *******************************************************************/

    public String getGroupId() {
        return groupId;
    }

}

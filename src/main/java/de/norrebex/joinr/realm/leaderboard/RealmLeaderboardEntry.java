package de.norrebex.joinr.realm.leaderboard;

import io.reactivex.annotations.NonNull;
import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Points of one user in the leaderboard that links it. userId is indexed, not a primary key, so a
 * user in two groups has one entry in each.
 */
public class RealmLeaderboardEntry extends RealmObject {

    @Index
    private String userId;

    private long points;

    /*******************************************************************
     * empty constructor
     *******************************************************************/

    public RealmLeaderboardEntry() {
        // Realm needs the no-argument constructor. Points start at zero with either constructor.
        points = 0;
    }

    /*******************************************************************
     * RealmLeaderboardEntry(@NonNull String userId)
     *******************************************************************/

    public RealmLeaderboardEntry(@NonNull String userId) {
        points = 0;
        this.userId = userId;
    }

    /*******************************************************************
     * String getUserId()
     *******************************************************************/

    public String getUserId() {
        return userId;
    }

    /*******************************************************************
     * long getPoints()
     *******************************************************************/

    public long getPoints() {
        return points;
    }

    /*******************************************************************
     * RealmLeaderboardEntry setPoints(long points)
     *******************************************************************/

    public RealmLeaderboardEntry setPoints(long points) {
        this.points = points;
        // Returning this lets saveLeaderboard chain it onto the constructor.
        return this;
    }
}

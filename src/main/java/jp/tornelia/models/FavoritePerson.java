/*
 * Favorite state for one person. GET, POST and DELETE share one URL under api/favpeople/, with the
 * int id appended by string concatenation, so id 7 gives the base URL plus api/favpeople/7.
 */
package jp.tornelia.models;

import android.content.Context;

import jp.tornelia.Constants;

public class FavoritePerson extends FavoriteBase{
    protected int mPersonId;

    public FavoritePerson(Context con, int personId) {
        super(con);
        mPersonId = personId;
    }

    @Override
    public String getUrl() {
        return Constants.URL_BASE + "api/favpeople/" + mPersonId;
    }

    @Override
    public String getDeleteUrl() {
        return Constants.URL_BASE + "api/favpeople/" + mPersonId;
    }

    @Override
    public String getPostUrl() {
        return Constants.URL_BASE + "api/favpeople/" + mPersonId;
    }
}

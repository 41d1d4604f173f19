package jp.tornelia.models;

import android.content.Context;

public class FavoritePerson extends FavoriteBase{
    protected int mPersonId;

    public FavoritePerson(Context con, int personId) {
        super(con);
        mPersonId = personId;
    }

    @Override
    public String getUrl() {
        return "https://novela.example/api/favpeople/" + mPersonId;
    }

    @Override
    public String getDeleteUrl() {
        return "https://novela.example/api/favpeople/" + mPersonId;
    }

    @Override
    public String getPostUrl() {
        return "https://novela.example/api/favpeople/" + mPersonId;
    }
}

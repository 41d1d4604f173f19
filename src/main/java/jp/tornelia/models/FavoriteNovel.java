package jp.tornelia.models;

import android.content.Context;

public class FavoriteNovel extends FavoriteBase{

    //对象作品ID
    protected int mNovelId;

    public FavoriteNovel(Context con, int novelId) {
        super(con);
        mNovelId = novelId;
    }

    @Override
    public String getUrl() {
        return "https://novela.example/api/favorite/" + String.valueOf(mNovelId);
    }

    @Override
    public String getDeleteUrl() {
        return "https://novela.example/api/favorite/" + String.valueOf(mNovelId);
    }

    @Override
    public String getPostUrl() {
        return "https://novela.example/api/favorite/" + String.valueOf(mNovelId);
    }
}

/*
 * Favorite state for one novel. All three endpoints are the same URL, the base URL plus
 * api/favorite/ and the novel id, so id 42 gives api/favorite/42, and FavoriteBase separates read,
 * add and remove by HTTP method.
 */
package jp.tornelia.models;

import android.content.Context;

import jp.tornelia.Constants;

public class FavoriteNovel extends FavoriteBase{

    //对象作品ID
    protected int mNovelId;

    public FavoriteNovel(Context con, int novelId) {
        super(con);
        mNovelId = novelId;
    }

    @Override
    public String getUrl() {
        return Constants.URL_BASE + "api/favorite/" + String.valueOf(mNovelId);
    }

    @Override
    public String getDeleteUrl() {
        return Constants.URL_BASE + "api/favorite/" + String.valueOf(mNovelId);
    }

    @Override
    public String getPostUrl() {
        return Constants.URL_BASE + "api/favorite/" + String.valueOf(mNovelId);
    }
}

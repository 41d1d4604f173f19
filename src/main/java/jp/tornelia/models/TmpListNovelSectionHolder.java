/*
 * Passes a section list once through a static field. The novel id is matched against the first
 * element's novel_id, so an empty list is never returned, and every call clears the field whether
 * it matched or not.
 */
package jp.tornelia.models;

import java.util.ArrayList;

import jp.tornelia.api.ApiDataStructure;

public class TmpListNovelSectionHolder {
	private static ArrayList<ApiDataStructure.NovelSection> mNovelSectionList;
	public static void setData(ArrayList<ApiDataStructure.NovelSection> list) {
		mNovelSectionList = list;
	}

	public static ArrayList<ApiDataStructure.NovelSection> getAndUnsetData(int novel_id) {
		ArrayList<ApiDataStructure.NovelSection> tmp = null;
		if (mNovelSectionList != null && mNovelSectionList.size() > 0 && novel_id == mNovelSectionList.get(0).novel_id) {
			tmp = mNovelSectionList;
		}
		mNovelSectionList = null;
		return tmp;
	}
}

/*
 * Passes a novel's index list between screens once, through static fields. getAndUnsetData returns
 * the list only for the same novel id and a non-empty list. It clears both fields on every call,
 * so a second read returns null.
 */
package jp.tornelia.models;

import java.util.ArrayList;

import jp.tornelia.api.ApiDataStructure;

public class TmpListNovelIndexHolder {
	/**
	 * -1 marks that nothing is stored.
	 */
	private static int sNovelId = -1;
	private static ArrayList<ApiDataStructure.NovelIndex> sNovelIndexList;

	public static void setData(int novel_id, ArrayList<ApiDataStructure.NovelIndex> list) {
		sNovelId = novel_id;
		sNovelIndexList = list;
	}

	public static ArrayList<ApiDataStructure.NovelIndex> getAndUnsetData(int novel_id) {
		ArrayList<ApiDataStructure.NovelIndex> tmp = null;
		if (sNovelIndexList != null && sNovelIndexList.size() > 0 && novel_id == sNovelId) {
			tmp = sNovelIndexList;
		}

		sNovelIndexList = null;
		sNovelId = -1;
		return tmp;
	}
}

package jp.tornelia;

import jp.tornelia.TorneliaListener.TorneliaErrorListener;

/**
 * エラー時のコールバックの既定の実装です。何も行いません。
 */
public class TorneliaErrorListenerBase implements TorneliaErrorListener{

	/** エラーが発生した場合に呼び出されます。
	 * @param filmId エラーに関する文字列
	 * @param errorCode エラーコード
	 * @param niceErrorInfo エラー情報
	 */
	public void onError(String filmId, int errorCode, Object niceErrorInfo){
	}
}

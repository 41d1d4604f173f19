package jp.tornelia;

import jp.tornelia.TorneliaListener.TorneliaErrorListener;

/**
 * エラー時のコールバックの既定の実装です。何も行いません。
 */
public class TorneliaErrorListenerBase implements TorneliaErrorListener{

	/** エラーが発生した場合に呼び出されます。
	 * @param message エラーに関する文字列
	 * @param errorCode エラーコード
	 * @param errorInfo エラー情報
	 */
	public void onError(String message, int errorCode, Object errorInfo){
	}
}

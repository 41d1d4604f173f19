package jp.tornelia;

/*
 * バックエンドからのレスポンスに対応するコールバックをまとめたクラス
 */
public class TorneliaListener<T> {
	
	/** 成功時のコールバック
	 * @param response バックエンドから返ってきたレスポンス
	 */
	public interface TorneliaSuccessListener<T>{
		/**
		 * This T belongs to the interface and is independent of the outer class's T.
		 */
		public void onSuccess(T response);
	}
	
	/** エラー時のコールバック
	 * @param message エラーに関する文字列
	 * @param errorCode エラーコード
	 * @param errorInfo エラーオブジェクト
	 */
	public interface TorneliaErrorListener{
		public void  onError(String message, int errorCode, Object  errorInfo);
	}
}

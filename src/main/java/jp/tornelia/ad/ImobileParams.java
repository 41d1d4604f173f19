/*
 * Constant ad identifiers, one nested class per ad spot; both spots share the same publisher and
 * media values and differ only in spot ID, alongside a writable static icon-ad row count.
 */
package jp.tornelia.ad;

public class ImobileParams {

	

	public class APP_END{
		public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID" ;

		public static final String MEDIA_ID = "YOUR_MEDIA_ID" ;
		
		public static final String SPOT_ID = "YOUR_SPOT_ID_APP_END" ;
		
	}
	
	public class Novel_Read_Fin{
		/**
		 * IMobile用パブリッシャーID
		 */
		public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID" ;
		/**
		 * IMobile用メディアID
		 */
		public static final String MEDIA_ID = "YOUR_MEDIA_ID" ;
		/**
		 * IMobile用スポットID　小説読了時
		 */
		public static final String SPOT_ID = "YOUR_SPOT_ID_NOVEL_READ_FIN" ;
		
	}
	
	/**
	 * リスト内のアイコン広告の行数
	 */
	public static int ListViewIconAdRowNum = 3 ;
	
	
	
	
	
}

/*
 * Hosts a FragmentNovelChildIllustGrid for the id passed in the "NovelId" extra and lets the user
 * pick an image from the options menu. The picked image's URI is sent with that id to
 * MangaChildIllustAddActivity. A result with request code 100 triggers refresh().
 */
package jp.tornelia.module.manga;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.novel.FragmentNovelChildIllustGrid;

public class MangaChildIllustGirdActivity extends BaseActivity {
	int mNovelId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.activity_common);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Fragmentを作成
		Fragment fragment = new FragmentNovelChildIllustGrid();
		// 遷移先へデータの受け渡しの準備
		Bundle bundle = new Bundle();
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent. The id is kept in a field because
		// onActivityResult needs it later to build the add intent.
		this.mNovelId = intent.getIntExtra("NovelId", 0);
		bundle.putInt("NovelId", this.mNovelId);
		fragment.setArguments(bundle);

		// fragmentの追加
		transaction.replace(R.id.layoutContainer, fragment);
		transaction.commit();

	}

	@Override
	protected void doOnResume() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.child_illust, menu);
		displayTitle("関連小説");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_menu_child_illust_add) {
			Intent intentGetImage = new Intent();
			intentGetImage.setType("image/*");
			intentGetImage.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 3 is the value onActivityResult matches to recognise the picked image.
			startActivityForResult(intentGetImage, 3);
		}
		// Reaches super even after launching the picker, so the base class still receives this
		// item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// ユーザが何も選択せず戻ってきた場合用
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case 3:
			// レスポンスデータから画像のURIを抽出
			Uri imageUri = intent.getData();

			// intent生成
			intent = new Intent();
			intent.putExtra("extra_uri", imageUri);
			intent.putExtra("novel_id", this.mNovelId);
			intent.setClass(getApplicationContext(),
					MangaChildIllustAddActivity.class);
			myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
			break;
		case 100:
			refresh();
			break;
		}
	}

}

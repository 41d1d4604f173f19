/*
 * Declares an activity with no members of its own beyond BaseActivity.
 */
package jp.tornelia.module.novel.manage;

import jp.tornelia.common.BaseActivity;

public class ManageSeriesEditActivity extends BaseActivity {
}

/*
 * Callbacks that the font dialog calls on its host activity, which it casts to this type.
 */
package jp.tornelia.module.novel;

public interface TorneliaFontSetListener {
	public void onSetFontSizeChange(int size);
	public void onToggleColorStatus(Boolean flg);
	public void onToggleFontDirection(Boolean flg);
	public void onFontDialogDismiss();
}

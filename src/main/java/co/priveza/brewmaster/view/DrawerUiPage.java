/*
 * Lets a drawer page be asked to refresh its views.
 */
package co.priveza.brewmaster.view;

public interface DrawerUiPage
{
	void updateUi();
}

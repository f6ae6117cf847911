/*
 * Static factory overloads for AppNavItem: the two shorter forms supply a null view or a false
 * bold flag and delegate to the four-argument form, which picks the route, the font weight class
 * and the id.
 */
package br.com.quabedex.app.features.menu;

import br.com.quabedex.app.components.AppNavItem;

import com.vaadin.flow.component.Component;

public class MenuUtil {

    public static AppNavItem addItem(String label, Component icon, boolean bold) {
        return addItem(label, null, icon, bold);
    }

    public static AppNavItem addItem(String label, Class<? extends Component> view, Component icon) {
        return addItem(label, view, icon, false);
    }

    public static AppNavItem addItem(String label, Class<? extends Component> view, Component icon, boolean bold) {
        AppNavItem appNavItem;
        if (view == null) {
            appNavItem = new AppNavItem(label, "", icon);
        } else {
            appNavItem = new AppNavItem(label, view, icon);
        }
        if (bold) {
            appNavItem.addClassName("font-bold");
        } else {
            appNavItem.addClassName("font-normal");
        }
        // The id is the label with spaces turned into underscores, so "Meus Dados" becomes
        // Meus_Dados.
        appNavItem.setId(label.replace(" ", "_"));
        return appNavItem;
    }
}

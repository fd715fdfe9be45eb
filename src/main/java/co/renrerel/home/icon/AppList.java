/*
 * An ArrayList of entries whose get returns element 0 for any index past the end of a non-empty
 * list, and whose setItems replaces all contents.
 */
package co.renrerel.home.icon;

import java.util.ArrayList;
import java.util.List;

public class AppList extends ArrayList<AppEntry> {

    @Override
    public AppEntry get(int index) {
        return super.get(size() > 0 && index + 1 > size() ? 0 : index);
    }

    public void setItems(List<AppEntry> list) {
        clear();
        addAll(list);
    }
}

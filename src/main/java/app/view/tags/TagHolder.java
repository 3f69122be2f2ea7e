package app.view.tags;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

final class TagHolder {
    private final ArrayList items = new ArrayList();

    public final void runAll() {
        int i = CollectionsKt.getLastIndex(this.items);
        if (i > -1) {
            // Nothing is ever added to the list, so reaching an entry throws
            this.items.get(i);
            throw null;
        }

    }
}

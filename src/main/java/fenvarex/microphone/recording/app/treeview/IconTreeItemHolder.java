/*
 * Builds one row view per folder node from a layout and keeps its expand marker in step with the
 * node's open state. toggle writes to the marker view that createNodeView saved.
 */
package fenvarex.microphone.recording.app.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import fenvarex.microphone.recording.app.R;

/**
 * Node view of the folder tree: an icon word, the folder label and an expand marker. The tree
 * view creates it through its public (Context) constructor.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView arrowView;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        // value.icon is a string resource id shown as text. A leaf gets an empty marker; any other
        // node starts closed with "+".
        View view = LayoutInflater.from(context).inflate(R.layout.layout_icon_node, null, false);
        ((TextView) view.findViewById(R.id.node_icon)).setText(context.getString(value.icon));
        ((TextView) view.findViewById(R.id.node_value)).setText(value.text);
        arrowView = (TextView) view.findViewById(R.id.node_arrow);
        arrowView.setText(node.isLeaf() ? "" : "+");
        return view;
    }

    @Override
    public void toggle(boolean active) {
        if (!mNode.isLeaf()) {
            // Only nodes with children switch between "-" when open and "+" when closed.
            arrowView.setText(active ? "-" : "+");
        }
    }

    public static class IconTreeItem {
        public int icon;
        public String text;
        public String path;

        public IconTreeItem(int icon, String text, String path) {
            this.icon = icon;
            this.text = text;
            this.path = path;
        }
    }
}

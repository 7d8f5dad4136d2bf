package app.text;

/**
 * Receives a tap on a list row by its adapter position.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}

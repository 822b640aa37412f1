/*
 * Callbacks for the tile list download, for frame changes and for the start frame choice.
 */
package timeline;

public interface TilesListener {
    void onTilesLoaded(boolean list);

    void onFrameChanged();

    void onIndexSelected(int index);
}

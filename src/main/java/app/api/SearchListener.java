/*
 * Callback taking the search type, parsed objects or null, the reply text and an error flag.
 */
package app.api;

import java.util.ArrayList;

public interface SearchListener {

    void onSearchResult(SearchType searchType, ArrayList<Object> objects, String txt, boolean error);

}

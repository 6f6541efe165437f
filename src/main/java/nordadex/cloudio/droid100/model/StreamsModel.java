/*
 * Groups one category with its streams; the constructor fills both fields, so neither field starts
 * out null.
 */
package nordadex.cloudio.droid100.model;

import java.util.ArrayList;

public class StreamsModel {
    public CategoryModel category;
    public ArrayList<BaseStreamModel> baseStreamModelArray;

    public StreamsModel() {
        category = new CategoryModel();
        baseStreamModelArray = new ArrayList<BaseStreamModel>();
    }
}

/*
 * Maps each element of a JSON array to a CategoryModel holding its integer id and its name as
 * title, keeping input order; getInt and getString throw JSONException when either key is absent.
 */
package nordadex.cloudio.droid100.parsers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nordadex.cloudio.droid100.model.CategoryModel;

public class CategoryParser {
    public static ArrayList<CategoryModel> getArrayCategories(JSONArray response) throws JSONException {

        ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();

        for (int i = 0; i < response.length(); i++) {


            CategoryModel category = new CategoryModel();
            JSONObject categoryJSONObject = response.getJSONObject(i);
            category.id= categoryJSONObject.getInt("id");
            category.title = categoryJSONObject.getString("name");

            categories.add(category);
        }

        return categories;

    }
}

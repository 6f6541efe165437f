/*
 * Public-field holder for a category; isExtra is stored as an int, not a boolean.
 */
package nordadex.cloudio.droid100.model;

public class CategoryModel {
    public int id;
    public String title;
    public String streamingUrl;
    public String description;
    public int isExtra;
    public String imageUrl;
}

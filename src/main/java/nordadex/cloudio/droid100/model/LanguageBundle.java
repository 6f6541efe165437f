/*
 * Public-field holder that pairs a numeric id with image, name and theme alias strings.
 */
package nordadex.cloudio.droid100.model;

public class LanguageBundle {
    public int id;
    public String imageUrl;
    public String name;
    public String themeAlias;

}

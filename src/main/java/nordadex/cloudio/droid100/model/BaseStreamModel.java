/*
 * Plain public-field holder for one stream entry; every value except the int id is a String,
 * including the year, the times and the duration.
 */
package nordadex.cloudio.droid100.model;

public class BaseStreamModel {
    public int id;
    public String name;
    public String category;
    public String imageUrl;
    public String streamUrl;
    public String mediaType;
    public String trailerUrl;
    public String description;
    public String yearOfProduction;
    public String startTime;
    public String endTime;
    public String director;
    public String starring;
    public String duration;
}

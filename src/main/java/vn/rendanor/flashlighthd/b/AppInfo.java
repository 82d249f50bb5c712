/*
 * Data model that Utils.parseJson fills from the matching JSON string keys.
 */
package vn.rendanor.flashlighthd.b;

public class AppInfo extends BaseModel {
	public String name;
	public String description;
	public String url;
	public String version;
}

package unnamed;

/**
 * A user's profile (vCard-like): birthday as day, month (1-12) and year texts, gender ("M", "F"
 * or "" when not given), country, region and city; contact is whose profile it is.
 */
public class ProfileData {

	public Contact contact;
	public String day;
	public String month;
	public String year;
	public String gender;
	public String country;
	public String region;
	public String city;

	public ProfileData(String day, String month, String year, String gender, String country, String region, String city) {
		this.day = day;
		this.month = month;
		this.year = year;
		this.gender = gender;
		this.country = country;
		this.region = region;
		this.city = city;
	}

	public static String genderLabel(String gender) {
		// Case is ignored, so "m" reads as Male; anything else, null included, gives "-".
		return isGender(gender, true) ? "Male" : isGender(gender, false) ? "Female" : "-";
	}

	public static boolean isUnspecified(String gender) {
		return !isGender(gender, true) && !isGender(gender, false);
	}

	public static boolean isGender(String gender, boolean male) {
		// The constant comes first, so a null gender is just no match.
		return (male ? "M" : "F").equalsIgnoreCase(gender);
	}

	public static String toGender(boolean male, boolean female) {
		// Male wins when both are set; neither gives "".
		return male ? "M" : female ? "F" : "";
	}
}

package in.quasafen.utils;

/**
 * Constants describing the profile of the user, such as gender.
 */
public class UserProfileUtils {

    /**
     * These ints are stored as the gender preference, so changing a number changes what saved
     * profiles mean.
     */
    public static final int GENDER_MALE = 1, GENDER_FEMALE = 2, GENDER_NOT_DEFINED = 3;
    public static final String GENDER_STRING_MALE = "m", GENDER_STRING_FEMALE = "f",GENDER_STRING_NOT_DEFINED = "not_defined";




}

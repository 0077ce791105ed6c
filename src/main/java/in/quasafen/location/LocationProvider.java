package in.quasafen.location;

/**
 * Where locations come from.
 */
public class LocationProvider {

    /** The source of a location: satellites or the network. */
    public enum LocationType {
        GPS,
        NETWORK
    }
}

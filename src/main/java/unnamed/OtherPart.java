package unnamed;

/**
 * One privacy list rule that IqQueryHandler collects in a Part; it keeps no data.
 */
public final class OtherPart {
}

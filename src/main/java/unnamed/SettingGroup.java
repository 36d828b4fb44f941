package unnamed;

/**
 * One entry of an access point's setting list. Only the number of entries is kept.
 */
final class SettingGroup
{
}

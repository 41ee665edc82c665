/*
 * Converts between tier and power, where power is 8 times 4 to the tier, and caps transfer limits
 * at the int range.
 */
package sviluppatore.ic2.core.energy;

public class EnergyTier {

	public static final int BASE_POWER = 8;
	public static final int MAX_NETWORK_TIER = Integer.MAX_VALUE;

	protected EnergyTier() {

	}

	/**
	 * Tier 2 gives 8 << 4 = 128. Tier 13 gives 8 << 26 = 536870912, while tier 14 would need 2^31,
	 * which does not fit an int.
	 */
	public static double getPowerFromTier(int tier) {
		// 8 * 4^tier, as an integer shift while it still fits
		return tier < 14 ? (BASE_POWER << (tier * 2)) : BASE_POWER * Math.pow(4.0D, tier);
	}

	public static int getTierFromPower(double power) {
		// Rounds log base 4 of power/8 upward, so power 100 gives log4(12.5) ≈ 1.82, which rounds
		// to tier 2; zero or negative power gives tier 0.
		return power <= 0.0D ? 0 : (int) Math.ceil(Math.log(power / BASE_POWER) / Math.log(4.0D));
	}

	public static int getForgeTransferLimit(int tier) {
		double power = getPowerFromTier(tier);
		// Tier 14 gives 2^31, which is at least Integer.MAX_VALUE, so it is clamped; infinite
		// power clamps the same way.
		if (!Double.isFinite(power) || power >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}

		return (int) power;
	}

	public static int normalizeNetworkTier(EnergyNodeType type, int tier) {
		if (type == EnergyNodeType.SINK && tier == MAX_NETWORK_TIER) {
			return tier;
		}

		return Math.min(tier, MAX_NETWORK_TIER);
	}

}

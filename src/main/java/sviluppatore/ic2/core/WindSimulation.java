/*
 * Keeps one wind model per ServerLevel instance, created on first request in get and dropped when
 * that level unloads. Each start-phase tick of a server level calls updateWind, which every 128
 * ticks nudges an integer strength and a direction in degrees at random. getWindAt scales strength
 * by a height profile whose coefficients the constructor fits once from the level's height limits,
 * then by two level flags.
 */
package sviluppatore.ic2.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WindSimulation {

    private static final Object LOCK = new Object();
    /**
     * Keyed by level identity and guarded by LOCK; LOCK covers only this map, not the fields of
     * each simulation.
     */
    private static final Map<ServerLevel, WindSimulation> SIMULATIONS = new IdentityHashMap<>();

    protected ServerLevel level;

    protected int minBuildHeight;
    protected double coefficient2;
    protected double coefficient3;
    protected double coefficient4;

    protected int windStrength;
    protected int windDirection;
    protected int windTicker;

    protected WindSimulation(ServerLevel level) {
        this.level = level;
        this.windStrength = 10 + IC2.random.nextInt(10);
        this.windDirection = IC2.random.nextInt(360);

        this.minBuildHeight = level.m_141937_();
        int height = level.m_141928_();

        int seaLevel = level.m_5736_() - this.minBuildHeight;
        // Integer division happens before conversion: with height 384 and seaLevel 127, x1 = 127 +
        // 257/2 = 255 and x2 = 384*9/8 = 432, so the profile peaks partway above sea level and
        // falls to zero above the top.
        double x1 = seaLevel + (height - seaLevel) / 2;
        double x2 = height * 9 / 8;

        // Fit a polynomial in height: value 1 with zero slope at x1, and 0 at x2
        double[] solution = solve(
                x1 * x1, x1 * x1 * x1, x1 * x1 * x1 * x1, 1,
                x2 * x2, x2 * x2 * x2, x2 * x2 * x2 * x2, 0,
                2 * x1, 3 * x1 * x1, 4 * x1 * x1 * x1, 0
        );
        this.coefficient2 = solution[0];
        this.coefficient3 = solution[1];
        this.coefficient4 = solution[2];
    }

    public static WindSimulation get(ServerLevel level) {
        synchronized (LOCK) {
            WindSimulation simulation = SIMULATIONS.get(level);
            if (simulation == null) {
                simulation = new WindSimulation(level);
                SIMULATIONS.put(level, simulation);
            }
            return simulation;
        }
    }

    public void updateWind() {
        // Post-increment means the update runs on the first call and then on every 128th, at
        // counts 0, 128, 256.
        if (this.windTicker++ % 128 != 0) {
            return;
        }

        int upChance = 10;
        int downChance = 10;
        // Chances are out of 100: strength 25 gives upChance 5 and at 30 or more it never rises;
        // strength 5 gives downChance 5 and at 0 or less it never falls. Between 10 and 20 both
        // stay 10.
        if (this.windStrength > 20) {
            upChance -= this.windStrength - 20;
        } else if (this.windStrength < 10) {
            downChance -= 10 - this.windStrength;
        }

        if (IC2.random.nextInt(100) < upChance) {
            this.windStrength++;
        } else if (IC2.random.nextInt(100) < downChance) {
            this.windStrength--;
        }

        // Rolls 0 and 2 turn by 18 degrees either way; roll 1 leaves the direction unchanged.
        switch (IC2.random.nextInt(3)) {
        case 0 -> this.windDirection = changeWindDirection(-18);
        case 2 -> this.windDirection = changeWindDirection(18);
        }
    }

    public double getWindAt(double height) {
        // Shifts to the same origin as the fit, so the profile is 1 at x1 and 0 at the lowest
        // build height and at x2.
        height -= this.minBuildHeight;
        double height2 = height * height;
        double mul = this.windStrength * (
            height2 * this.coefficient2 +
            height2 * height * this.coefficient3 +
            height2 * height2 * this.coefficient4
        );
        if (this.level.m_46470_()) {
            mul *= 1.5;
        } else if (this.level.m_46471_()) {
            mul *= 1.25;
        }

        return mul * 2.4;
    }

    /**
     * Updates the field and returns it wrapped into 0..359, which the caller stores back: 350 + 18
     * gives 8, 5 - 18 gives 347.
     */
    protected int changeWindDirection(int amount) {
        this.windDirection += amount;
        if (this.windDirection < 0) {
            return 360 + this.windDirection;
        }
        return this.windDirection > 359 ? this.windDirection - 360 : this.windDirection;
    }

    @SuppressWarnings("SameParameterValue")
    protected static double[] solve(
            double a00, double a01, double a02, double b0,
            double a10, double a11, double a12, double b1,
            double a20, double a21, double a22, double b2) {
        double[][] matrix = {
                { a00, a01, a02, b0 },
                { a10, a11, a12, b1 },
                { a20, a21, a22, b2 }
        };

        for (int col = 0; col < 3; col++) {
            int pivot = col;
            double pivotAbs = Math.abs(matrix[pivot][col]);
            for (int row = col + 1; row < 3; row++) {
                double abs = Math.abs(matrix[row][col]);
                if (abs > pivotAbs) {
                    pivotAbs = abs;
                    pivot = row;
                }
            }
            if (pivotAbs == 0) {
                return new double[] { 0, 0, 0 };
            }
            if (pivot != col) {
                double[] tmp = matrix[col];
                matrix[col] = matrix[pivot];
                matrix[pivot] = tmp;
            }

            double pivotVal = matrix[col][col];
            for (int i = col; i < 4; i++) {
                matrix[col][i] /= pivotVal;
            }

            for (int row = 0; row < 3; row++) {
                if (row == col) {
                    continue;
                }
                double factor = matrix[row][col];
                for (int i = col; i < 4; i++) {
                    matrix[row][i] -= factor * matrix[col][i];
                }
            }
        }

        return new double[] { matrix[0][3], matrix[1][3], matrix[2][3] };
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) {
            return;
        }
        get(level).updateWind();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        synchronized (LOCK) {
            // A later get for the same level would build a new simulation with fresh random
            // strength and direction.
            SIMULATIONS.remove(level);
        }
    }

}

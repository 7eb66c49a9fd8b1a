/*
 * A quantity kept as numerator (mole) over denominator (done), as BOM entries store it.
 */
package kd.mmc.pdm.common.bom.bean;

import java.math.BigDecimal;

public class Fraction {

    private final BigDecimal mole;
    private final BigDecimal done;

    public Fraction(BigDecimal mole, BigDecimal done) {
        this.mole = mole;
        this.done = done;
    }

    public BigDecimal getMole() {
        return mole;
    }

    public BigDecimal getDone() {
        return done;
    }
}

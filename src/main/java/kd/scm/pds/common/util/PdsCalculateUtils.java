/*
 * Rounds a quantity half up to its measurement unit's precision; with precision 2, 1.005 becomes
 * 1.01.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算工具
 */
public class PdsCalculateUtils {

    /**
     * 按计量单位的精度四舍五入数量
     */
    public static BigDecimal setScaleByUnit(DynamicObject unit, BigDecimal qty) {
        return qty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }
}

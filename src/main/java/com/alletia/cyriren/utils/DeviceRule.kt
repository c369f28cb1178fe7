/*
 * Matches a brand and an integer version against a rule such as "5,7-9,12+". The rule is split on
 * commas into predicates the first time matches needs them. A device matches when the brand is "*"
 * or equal ignoring case, and any predicate accepts the version. Equality and hashing use only the
 * brand and the rule text.
 */
package com.alletia.cyriren.utils

class DeviceRule(
    // 品牌名称（忽略大小写匹配）
    private val brand: String,
    // 版本规则（支持多种格式）
    /**
     * 支持的规则格式示例：
     * - 单个数值: "5" → 精确匹配版本5
     * - 范围: "8-11" → 匹配版本8到11（包含边界）
     * - 多个范围: "8-10,12-15" → 匹配8-10或12-15
     * - 后续版本: "9+" → 匹配9及以上版本（包含边界）
     * - 组合: "5,7-9,12+" → 匹配5、7-9或12及以上版本
     */
    val versionRule: String
) {
    /**
     * 存储解析后的版本约束（延迟初始化）
     * 每个约束是一个判断函数，接收版本号返回布尔值
     */
    private val constraints: List<(Int) -> Boolean> by lazy {
        // A malformed part never throws; it turns into a predicate that matches nothing or matches
        // an odd value.
        parseVersionRule(versionRule)
    }

    /**
     * 解析版本规则字符串为约束函数列表
     * 规则分割逻辑：
     * 1. 用逗号分割多个独立规则（组合场景）
     * 2. 对每个子规则处理：
     *    - 含"+"：后续版本规则（如"9+"）
     *    - 含"-"：范围规则（如"8-10"）
     *    - 纯数字：精确版本规则（如"5"）
     * 3. 无效的范围规则返回永远false的函数
     */
    private fun parseVersionRule(rule: String): List<(Int) -> Boolean> {
        // 用逗号分割多个子规则
        return rule.split(",").map { rulePart ->
            when {
                // 后续版本规则（如"9+"）
                rulePart.contains("+") -> {
                    // A bare "+" or a non-number before it gives 0, so "+" accepts every version
                    // from 0 up.
                    val minVersion = rulePart.substringBefore("+").toIntOrNull() ?: 0
                    { version: Int -> version >= minVersion }
                }
                // 范围规则（如"8-10"），增加验证确保字符串格式为"数字-数字"
                rulePart.contains("-") && rulePart.all { it.isDigit() || it == '-' } -> {
                    // Here the part holds only digits and dashes; "8--10" splits into three parts
                    // and "-5" has an empty start, so both match nothing.
                    val parts = rulePart.split("-")
                    if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                        val start = parts[0].toIntOrNull()
                        val end = parts[1].toIntOrNull()
                        // A reversed range such as "11-8" passes these checks but accepts no
                        // version, and a number too big for Int also ends here as never matching.
                        if (start != null && end != null) {
                            { version: Int -> version >= start && version <= end }
                        } else {
                            { version: Int -> false }
                        }
                    } else {
                        { version: Int -> false }
                    }
                }
                // 精确版本规则（如"5"）
                else -> {
                    // Parts are not trimmed, so " 12" or the empty part after a trailing comma
                    // becomes -1 and matches only version -1.
                    val exact = rulePart.toIntOrNull() ?: -1
                    { version: Int -> version == exact }
                }
            }
        }
    }

    /**
     * 检查品牌和版本是否匹配当前规则
     * @param targetBrand 待检查的品牌名称（忽略大小写）
     * @param version 待检查的版本号
     * @return 是否匹配（品牌匹配且版本符合任一约束）
     */
    fun matches(targetBrand: String, version: Int): Boolean {
        // 通配符 '*' 匹配任意品牌
        if (brand == "*" || brand.equals(targetBrand, ignoreCase = true)) {
            // Example: with "8-10,12+", version 11 fails both predicates and gives false, while 13
            // passes the second.
            return constraints.any { it(version) }
        }
        return false
    }

    /**
     * Brand is compared case-sensitively here though matches ignores case, so rules for "ABC" and
     * "abc" count as different.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DeviceRule) return false

        if (brand != other.brand) return false
        if (this.versionRule != other.versionRule) return false

        return true
    }
    /**
     * Uses the same two fields as equals, so equal rules always hash alike.
     */
    override fun hashCode(): Int {
        var result = brand.hashCode()
        result = 31 * result + versionRule.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeviceRule(brand=$brand, versionRule=$versionRule)"
    }
}

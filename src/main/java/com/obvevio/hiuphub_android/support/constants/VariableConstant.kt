/*
 * Type tags that tell JsonUtils.parseValue how to read a JSON field.
 */
package com.obvevio.hiuphub_android.support.constants

enum class VariableConstant {
    BOOLEAN, STRING, INT, LONG, DOUBLE, DB_DATE, DATE, MILLISECOND
}

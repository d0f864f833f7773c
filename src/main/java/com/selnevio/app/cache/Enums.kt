/*
 * Groups the app's enumerated choices in one object: transaction direction, portfolio kinds, sort
 * fields and order, push and premium states, subscription kind, copy or cut modes, error kinds and
 * A/B test names.
 */
package com.selnevio.app.cache

object Enums {
    enum class TransactionType {
        SELL,
        BUY
    }

    enum class PortfolioType {
        TOTAL,
        COMMON,
        BROKER
    }

    enum class SortPortfolioType {
        NAME,
        PRICE,
        SUM,
        YIELD,
        DATE
    }

    enum class SortCompaniesType {
        NAME,
        RATING,
        YIELD,
        PRICE,
        MAT_DATE,
        POPULARITY
    }

    enum class OrderType {
        ASC,
        DESC
    }

    enum class PushState {
        DISABLED,
        ENABLED
    }

    enum class PremiumType {
        MONTHLY,
        YEARLY,
        FOREVER
    }

    enum class PremiumState {
        ACTIVE,
        SUSPENDED,
        NEW
    }

    enum class TypeSubscription {
        SUBSCRIPTION,
        PRODUCT
    }

    enum class CutCopyType {
        COPY,
        CUT
    }

    /**
     * Adds SCALE to the two modes CutCopyType also has.
     */
    enum class ChoosePortfolioType {
        COPY,
        CUT,
        SCALE
    }

    enum class ErrorTinkoffType {
        INVALID_SCOPE,
        UNAUTHORIZED,
        UNKNOWN
    }

    /**
     * Names here are lower camel case, so a valueOf lookup must match that exact spelling.
     */
    enum class AbTests {
        tutorialLucky,
        noResetPortfolio,
        defaultStocks10,
        increasePremiumPrice
    }
}

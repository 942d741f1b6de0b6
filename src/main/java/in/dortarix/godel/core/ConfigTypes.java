/*
 * Groups two enums: bank identifiers and a store-or-forget preference action.
 */
package in.dortarix.godel.core;

public class ConfigTypes {

    public enum BankName {
        KOTAK, CITI, ICICIDC, ICICICC, HDFC, SCB, HSBC, ICICINB, SBINB, CITINB, KOTAKNB
    }

    public enum PreferenceAction {
        STORE, FORGET
    }
}

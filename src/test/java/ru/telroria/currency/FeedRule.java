/*
 * JUnit rule that runs a local FeedServer for each test, serving the rates of a CSV in
 * src/test/resources together with the XML in src/main/res/xml. Before the test it writes the
 * server's base address into the static feed URL fields of CurrencyApplication, so the app's
 * downloads that read those fields reach this server; after the test it stops the server.
 */
package ru.telroria.currency;

import org.junit.rules.ExternalResource;

import java.io.File;

import feedstub.FeedServer;

/**
 * Runs the feed stand-in (stubs/feedstub) on 127.0.0.1 with a rates CSV of src/test/resources and
 * points the feed URL fields of CurrencyApplication at it.
 */
public class FeedRule extends ExternalResource {
    private final String csv;
    /**
     * Package-visible so a test can swap the served data mid-test through load, as the basket test
     * in RatesDiagramTest does.
     */
    FeedServer server;

    public FeedRule(String csv) {
        this.csv = csv;
    }

    @Override
    protected void before() throws Throwable {
        // Both paths are relative to the working directory, which has to be the module root for
        // the files to be found.
        server = FeedServer.start(resource(csv), new File("src/main/res/xml"));
        String base = server.base();
        // Each URL keeps the query prefix it ends with, so the app can append its date or id
        // parameter as it does for the real feeds.
        CurrencyApplication.Russian_URL = base + "/cbr/daily?date_req=";
        CurrencyApplication.Belorussian_URL = base + "/nbrb/daily?ondate=";
        CurrencyApplication.Ukrainian_URL = base + "/nbu/daily?date=";
        CurrencyApplication.Eurobank_URL = base + "/ecb/daily";
        CurrencyApplication.Bitcoin_URL = base + "/btc";
        CurrencyApplication.Oil_URL = base + "/oil";
        CurrencyApplication.URL_dynamic_rus = base + "/cbr/dynamic?date_req1=";
        CurrencyApplication.URL_dynamic_bel = base + "/nbrb/dynamic?curId=";
        CurrencyApplication.URL_dynamic_euro = base + "/ecb/hist-90d";
    }

    @Override
    protected void after() {
        server.stop();
    }

    static File resource(String name) {
        return new File("src/test/resources/" + name);
    }
}

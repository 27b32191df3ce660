/*
 * Runs the app's cloud requests off the main thread as AsyncTask inner classes that share the
 * Activity given to the outer constructor. Each task keeps its request arguments from its
 * constructor and calls the optional start listener in onPreExecute. In doInBackground it either
 * fills a string-resource URL and fetches it with Jsoup, or hands the work to AmbilDataCloud.
 * onPostExecute passes the resulting text to the completion listener on the main thread. After a
 * failed fetch most of the Jsoup-based tasks return the exception's text in place of the reply, so
 * listeners get both through the same string.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;

/**
 * Every inner task uses this Activity to read URL format strings and to build AmbilDataCloud. The
 * tasks are inner classes, so they are created through an instance of this class and keep a
 * reference to it, and so to the Activity, while they run.
 */
public class AsyncTaskBackground {
    private Activity activity;
    /**
     * The same Activity serves every task created through this instance.
     */
    public AsyncTaskBackground(Activity activity) {
        this.activity=activity;
    }
    /**
     * Fetches url_get_valid_book_jam filled with api_key and id_layanan. Unlike the other fetch
     * tasks it catches any Exception, so a failure while formatting the URL or reading the reply
     * also comes back as the exception text instead of ending the task.
     */
    class getValidBookJam extends AsyncTask<String, String, String> {

        /**
         * element and urll are working values of a single run; api_key and id_layanan are fixed at
         * construction.
         */
        private String element,urll,api_key,id_layanan;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        /**
         * Stores the arguments for the later background call. An AsyncTask instance can be
         * executed only once, so each request needs a new instance. onPreListener may be null, but
         * onPostListener is called without a check in onPostExecute and must be set.
         */
        public getValidBookJam(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                               String id_layanan) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the start listener can touch the
            // UI; the null check lets callers pass no start listener.
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // getString fills the resource's format placeholders with api_key and id_layanan
                // in that order, so the resource must declare them in the same order.
                urll = activity.getString(R.string.url_get_valid_book_jam,api_key, id_layanan);
                // ignoreContentType lets Jsoup accept a reply that is not HTML, such as plain
                // text; the reply is still parsed as an HTML document.
                Document data = Jsoup.connect(urll).ignoreContentType(true).get();
                // getAllElements starts with the body itself and then lists every element under
                // it, and text joins their texts with spaces; a reply made only of text yields
                // that text once.
                element = data.body().getAllElements().text();
            } catch (Exception e) {
                Log.e("GetValidBookJam1", e.toString());
                // The exception text replaces the response, so the listener has to tell an error
                // string from a real reply by its content.
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            // Runs on the main thread with the value doInBackground returned.
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Queries url_get_status_book_jam for one service, date and time. Its catch only logs, so
     * after an IOException the returned element is still null and the listener receives null.
     */
    class getStatusBookJamToday extends AsyncTask<String, String, String> {

        private String element,urll,api_key,id_layanan, set_tanggal, set_jam;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public getStatusBookJamToday(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                                     String id_layanan, String set_tanggal, String set_jam) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
            this.set_tanggal=set_tanggal;
            this.set_jam=set_jam;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Four format arguments in this order: api_key, id_layanan, set_tanggal, set_jam.
                urll = activity.getString(R.string.url_get_status_book_jam,api_key, id_layanan,
                        set_tanggal,set_jam);
                Document data = Jsoup.connect(urll).ignoreContentType(true).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                // Nothing is assigned to element here, which is why null reaches the listener on
                // this path.
                Log.e("get status book jam 1", e.getMessage());
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Same flow as getValidBookJam against url_get_valid_book_jam_today, but only IOException is
     * caught; other exceptions leave doInBackground uncaught.
     */
    class getValidBookJamToday extends AsyncTask<String, String, String> {

        private String element, urll,api_key,id_layanan;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public getValidBookJamToday(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                                    String id_layanan) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                urll =activity.getString(R.string.url_get_valid_book_jam_today,api_key,id_layanan);
                Document data = Jsoup.connect(urll).ignoreContentType(true).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("GetValidBookJam1", e.toString());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Makes the booking through AmbilDataCloud.bookJam instead of fetching a URL itself; whatever
     * string bookJam returns is passed to the listener unchanged.
     */
    class getTicketBookJamToday extends AsyncTask<String, String, String> {

        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;
        private String api_key,id_layanan, set_tanggal, set_jam, mobile_no, nama;

        public getTicketBookJamToday(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                                     String id_layanan, String set_tanggal, String set_jam,
                                     String mobile_no, String nama) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
            this.set_tanggal=set_tanggal;
            this.set_jam=set_jam;
            this.mobile_no=mobile_no;
            this.nama=nama;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... params) {
            // A new AmbilDataCloud is built on the background thread for each run, from the outer
            // Activity.
            AmbilDataCloud ambilDataCloud=new AmbilDataCloud(activity);
            return ambilDataCloud.bookJam(api_key,id_layanan, set_tanggal, set_jam, mobile_no, nama);
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Fetch task for url_get_valid_book_hari with api_key and id_layanan; on IOException it
     * returns the exception text.
     */
    class getValidBookHari extends AsyncTask<String, String, String> {
        private String element, urll,api_key,id_layanan;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public getValidBookHari(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                                String id_layanan) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                urll = activity.getString(R.string.url_get_valid_book_hari,api_key, id_layanan);
                Document data = Jsoup.connect(urll).ignoreContentType(true).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("GetValidBookHari", e.toString());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Day counterpart of getStatusBookJamToday with three format arguments, api_key, id_layanan
     * and set_tanggal; after an IOException it likewise returns null.
     */
    class getStatusBookHari extends AsyncTask<String, String, String> {

        private String element,urll,api_key,id_layanan, set_tanggal;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public getStatusBookHari(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                                 String id_layanan, String set_tanggal) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
            this.set_tanggal=set_tanggal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                urll = activity.getString(R.string.url_get_status_book_hari,api_key, id_layanan,
                        set_tanggal);
                Document data = Jsoup.connect(urll).ignoreContentType(true).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("get status book hari 1", e.getMessage());
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Books through AmbilDataCloud.bookHari, which takes no time argument, and hands its string to
     * the listener.
     */
    class getTicketBookHari extends AsyncTask<String, String, String> {

        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;
        private String api_key,id_layanan, set_tanggal, mobile_no, nama;

        public getTicketBookHari(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                                 String id_layanan, String set_tanggal,
                                 String mobile_no, String nama) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
            this.set_tanggal=set_tanggal;
            this.mobile_no=mobile_no;
            this.nama=nama;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... params) {
            AmbilDataCloud ambilDataCloud=new AmbilDataCloud(activity);
            return ambilDataCloud.bookHari(api_key,id_layanan, set_tanggal, mobile_no, nama);
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }


    /**
     * Loads the full booking list, choosing the URL resource from book_mode.
     */
    class lihatJumlahAntrianBookingAll extends AsyncTask<String, String, String> {
        private String  urll,book_mode,apikey,id_layanan;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public lihatJumlahAntrianBookingAll(onTaskStarted onPreListener, onTaskCompleted onPostListener,
                                            String book_mode,String apikey,String id_layanan) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.book_mode=book_mode;
            this.apikey=apikey;
            this.id_layanan=id_layanan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            // A local rather than a field, starting as an empty string; both the success path and
            // the IOException path overwrite it.
            String element = "";
            try {
                // Only the exact string "1" selects url_get_list_book_hari_all; any other value,
                // e.g. "0" or "2", selects url_get_list_book_jam_all. A null book_mode throws
                // NullPointerException here, which the IOException catch does not handle.
                if (book_mode.equals("1")){
                    urll=activity.getString(R.string.url_get_list_book_hari_all,apikey,id_layanan);
                }else{
                    urll=activity.getString(R.string.url_get_list_book_jam_all,apikey,id_layanan);
                }
                // The timeout is in milliseconds, so the request may take up to 30 seconds before
                // it fails with an IOException.
                Document data = Jsoup.connect(urll).ignoreContentType(true).timeout(30000).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("ListBookingHariAll 1", e.getMessage());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Fetches url_get_list_book_jam for one date with a 30-second timeout and returns the body
     * text, or the exception text on IOException.
     */
    class lihatListAntrianBookingJam extends AsyncTask<String, String, String> {

        private String element, urll,apikey,id_layanan,set_tanggal;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public lihatListAntrianBookingJam(onTaskStarted onPreListener, onTaskCompleted onPostListener,String apikey,
                                          String id_layanan,String set_tanggal) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.apikey=apikey;
            this.id_layanan=id_layanan;
            this.set_tanggal=set_tanggal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Format arguments in order: apikey, id_layanan, set_tanggal.
                urll = activity.getString(R.string.url_get_list_book_jam, apikey, id_layanan, set_tanggal);
                Document data = Jsoup.connect(urll).ignoreContentType(true).timeout(30000).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("LihatBookingHari 1", e.getMessage());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Fetches url_get_list_book_hari for one date, with the same timeout, text extraction and
     * error handling as lihatListAntrianBookingJam.
     */
    class lihatListAntrianBookingHari extends AsyncTask<String, String, String> {

        private String element, urll,apikey,id_layanan,set_tanggal;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public lihatListAntrianBookingHari(onTaskStarted onPreListener, onTaskCompleted onPostListener,String apikey,
                                           String id_layanan,String set_tanggal) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.apikey=apikey;
            this.id_layanan=id_layanan;
            this.set_tanggal=set_tanggal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                urll = activity.getString(R.string.url_get_list_book_hari, apikey,id_layanan,set_tanggal);
                Document data = Jsoup.connect(urll).ignoreContentType(true).timeout(30000).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("LihatBookingHari 1", e.getMessage());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Fetches url_get_list_antrian for an api key and service id, handling errors the same way as
     * the list tasks above.
     */
    class lihatListAntrian extends AsyncTask<String, String, String> {

        private String element, urll,apikey,id_layanan;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public lihatListAntrian(onTaskStarted onPreListener, onTaskCompleted onPostListener,String apikey,
                                String id_layanan) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.apikey=apikey;
            this.id_layanan=id_layanan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                urll = activity.getString(R.string.url_get_list_antrian, apikey,id_layanan);
                Document data = Jsoup.connect(urll).ignoreContentType(true).timeout(30000).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("LihatAntrian 1", e.getMessage());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Cancels a ticket through AmbilDataCloud; which cancel call runs depends only on whether jam
     * is blank.
     */
    class batalTicketBook extends AsyncTask<String, String, String> {

        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;
        private String api_key,id_layanan, mobile_no, tiket, set_tanggal, jam;

        public batalTicketBook(onTaskStarted onPreListener, onTaskCompleted onPostListener,String api_key,
                               String id_layanan, String mobile_no, String tiket, String set_tanggal,
                               String jam) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.api_key=api_key;
            this.id_layanan=id_layanan;
            this.mobile_no=mobile_no;
            this.tiket=tiket;
            this.set_tanggal=set_tanggal;
            this.jam=jam;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... params) {
            // StringUtil.isBlank is true for null, empty or whitespace-only text. So jam as null,
            // "" or " " calls cancelBookHari without it, while a value such as "09:00" calls
            // cancelBookJam with jam as the last argument.
            return StringUtil.isBlank(jam) ? new AmbilDataCloud(activity)
                    .cancelBookHari(api_key,id_layanan, mobile_no, tiket, set_tanggal) :
                    new AmbilDataCloud(activity)
                            .cancelBookJam(api_key,id_layanan, mobile_no, tiket, set_tanggal, jam);
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Polls url_get_status_antrian with a 10-second timeout, shorter than the list tasks; on
     * IOException it logs and returns the exception text.
     */
    class updateStatusAntrian extends AsyncTask<String, String, String> {

        private String element, urll,apikey,id_layanan;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;

        public updateStatusAntrian(onTaskStarted onPreListener, onTaskCompleted onPostListener,String apikey,
                                String id_layanan) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.apikey=apikey;
            this.id_layanan=id_layanan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                urll = activity.getString(R.string.url_get_status_antrian, apikey,id_layanan);
                Document data = Jsoup.connect(urll).ignoreContentType(true).timeout(10000).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e("MainActivity 5", e.toString()+"UpdateStatusAntrian");
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Checks the API version through AmbilDataCloud and then fetches the service list for
     * kodebisnis.
     */
    class GetDataLayanan extends AsyncTask<String, String, String> {

        private String element, urll, kodebisnis;
        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;
        private AmbilDataCloud ambilDataCloud;

        public GetDataLayanan(onTaskStarted onPreListener, onTaskCompleted onPostListener,String kodebisnis) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.kodebisnis=kodebisnis;
            // Built in the constructor, on whatever thread creates the task, and then used from
            // the background thread in doInBackground.
            ambilDataCloud=new AmbilDataCloud(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Called before the list URL is built, and nothing from it feeds the request
                // below.
                ambilDataCloud.checkVersion(activity.getString(R.string.api_version));
                urll = activity.getString(R.string.url_get_layananlist, kodebisnis);
                Document data = Jsoup.connect(urll).ignoreContentType(true).timeout(30000).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                // The log tag comes from TenantActivity's class name, not from this task.
                Log.e(TenantActivity.class.getSimpleName(), e.toString());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Fetches url_get_tenant for kodebisnis with a 10-second timeout and returns the body text or
     * the exception text.
     */
    class GetBisnisData extends AsyncTask<String, String, String> {

        private String element, urll, kodebisnis;
        private onTaskCompleted onPostListener;
        private onTaskStarted onPreListener;

        public GetBisnisData(onTaskStarted onPreListener, onTaskCompleted onPostListener,
                              String kodebisnis) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.kodebisnis=kodebisnis;
        }

        /**
         * Leaves onPreListener null, which onPreExecute's null check allows, for callers that need
         * no start callback.
         */
        public GetBisnisData(onTaskCompleted onPostListener,String kodebisnis) {
            this.onPostListener = onPostListener;
            this.kodebisnis=kodebisnis;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            // The URL is formatted outside the try, so a failure here is not turned into a
            // returned string.
            urll = activity.getString(R.string.url_get_tenant, kodebisnis);
            try {
                Document data = Jsoup.connect(urll).ignoreContentType(true).timeout(10000).get();
                element = data.body().getAllElements().text();
            } catch (IOException e) {
                Log.e(MasukBisnis.class.getSimpleName(), e.toString());
                element = e.toString();
            }
            return element;
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }

    /**
     * Passes user and pass to AmbilDataCloud.loginUser on the background thread and hands its
     * string result to the listener; this task adds no exception handling of its own.
     */
    class loginUser extends AsyncTask<String, String, String> {

        private onTaskStarted onPreListener;
        private onTaskCompleted onPostListener;
        private String user,pass;
        private AmbilDataCloud ambilDataCloud;

        public loginUser(onTaskStarted onPreListener, onTaskCompleted onPostListener,
                              String user,String pass) {
            this.onPreListener = onPreListener;
            this.onPostListener = onPostListener;
            this.user=user;
            this.pass=pass;
            ambilDataCloud=new AmbilDataCloud(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onPreListener!=null)
                onPreListener.onTaskStarted();
        }

        @Override
        protected String doInBackground(String... args) {
            return ambilDataCloud.loginUser(user, pass);
        }

        @Override
        protected void onPostExecute(String content) {
            onPostListener.onTaskCompleted(content);
        }
    }
}

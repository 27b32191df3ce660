package com.zendavio.iquecloudclient;

/**
 * Indonesian day names, Sunday first (Calendar.DAY_OF_WEEK - 1), and month names, January first.
 */
class HaridanBulan {
    static final String[] hari = {"Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu"};
    static final String[] bulan = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember"};
}

package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import com.braririo.app.R
import com.braririo.app.data.MockCatalog
import com.braririo.app.databinding.ActivityYesterdayDealBinding
import com.braririo.app.ui.adapter.YesterdayDealAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class YesterdayDealActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_GAME_ID = "game_id"
        fun intent(context: Context, gameId: String? = null) =
            Intent(context, YesterdayDealActivity::class.java).apply {
                // An empty id is treated as absent, so no extra is added.
                if (!gameId.isNullOrEmpty()) putExtra(EXTRA_GAME_ID, gameId)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: ActivityYesterdayDealBinding = DataBindingUtil.setContentView(this, R.layout.activity_yesterday_deal)
        val selectedGameId = intent.getStringExtra(EXTRA_GAME_ID)
        binding.back.setOnClickListener { finish() }
        binding.total.setText(MockCatalog.yesterdayDealTotal().toString())

        // 本页显示的是昨日的日期与星期，而非今日。
        val yesterday = Calendar.getInstance().apply {
            // Subtracting from DAY_OF_YEAR rolls correctly across month and year boundaries.
            add(Calendar.DAY_OF_YEAR, -1)
        }
        binding.day.setText(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(yesterday.time))
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so the array must hold seven entries starting with
        // Sunday.
        binding.weekday.setText(resources.getStringArray(R.array.deal_weekdays)[yesterday.get(Calendar.DAY_OF_WEEK) - 1])

        val adapter = YesterdayDealAdapter { row ->
            startActivity(GoodsListActivity.intent(this, row.game.id, row.game.name))
        }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        adapter.submit(MockCatalog.yesterdayDealRanks())
        binding.buy.setOnClickListener {
            // Opened for one game, buy returns to the caller; otherwise it switches the main
            // screen to the buy tab.
            if (!selectedGameId.isNullOrEmpty()) finish() else MainActivity.openTab(this, MainActivity.TAB_BUY)
        }
    }
}

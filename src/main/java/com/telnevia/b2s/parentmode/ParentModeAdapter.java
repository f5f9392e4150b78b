/*
 * Shows a list of numbered answer buttons from a ParentModeBean array and acts when one is tapped.
 * A correct answer opens a target chosen by the bean's type: a web page, the order list, a
 * SecondAct screen, an event broadcast, or the wealth page. A wrong answer sends a message to the
 * host. Each holder keeps the bean it was last bound to, so a tap acts on the bean its row
 * currently shows; fromId, given at construction, only changes the type 0 purchase route.
 */
package com.telnevia.b2s.parentmode;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.OrderListFragment;
import com.telnevia.b2s.account.WealthFragment;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.home.HomeListBean;
import com.telnevia.b2s.bean.home.ParentModeBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.view.CustomTextView;

import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.EventCenter;

public class ParentModeAdapter extends BaseAdapter {

    private PageHost host;
    /**
     * -1 means no origin id; any other value sends type 0 taps to the payment packages page,
     * passing the id as from.
     */
    private int fromId = -1;
    private ParentModeBean[] items;

    public ParentModeAdapter(PageHost host, int fromId) {
        this.host = host;
        this.fromId = fromId;
    }

    public void setData(ParentModeBean[] beans) {
        // The array is held as given, not copied; null shows no rows.
        items = beans;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParentModeViewHolder holder;
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_parent_mode, null);
            holder = new ParentModeViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (ParentModeViewHolder) convertView.getTag();
        }
        holder.bindItem(position);
        return convertView;
    }

    class ParentModeViewHolder implements View.OnClickListener {

        private CustomTextView tvAnswer;

        private ParentModeBean currentBean;

        public void bindViews(View parentView) {
            // The tag lets getView find this holder when the row is reused.
            parentView.setTag(this);

            tvAnswer = (CustomTextView) parentView.findViewById(R.id.mTvAnswer);
            // One listener per holder, registered once when the row is inflated; it reads
            // currentBean at tap time.
            tvAnswer.setOnClickListener(this);
        }

        public void bindItem(int position) {

            // Assigned before the null check, so a null slot clears the bean and a tap on that row
            // does nothing.
            currentBean = items[position];
            if (currentBean == null) {
                return;
            }

            // Shows the bean's number as the button text.
            tvAnswer.setText(currentBean.num + "");
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mTvAnswer: {
                    if (host == null || currentBean == null) {
                        return;
                    }

                    log("点击 >>> num=" + currentBean.num + " ,isAnswer=" + currentBean.isAnswer);

                    // Only correct answers hide the loading indicator and navigate; a wrong answer
                    // just sends message 16501 to the host and opens nothing.
                    if (currentBean.isAnswer) {


                        // 回答正确，跳转到 指定界面
                        host.hideLoading();

                        if (currentBean.type == 0) {// 购买
                            // With an origin id the fixed payment packages URL opens with flags 19
                            // and the id; without one the bean's own URL opens with flags 18.
                            if (fromId != -1) {
                                new PageHost.IntentBuilder(host, new WebFragment())
                                        .put("url", ApiUrls.PAYMENT_PACKAGES_URL)
                                        .put("flags", 19)
                                        .put("from",fromId)
                                        .start();
                            } else {
                                new PageHost.IntentBuilder(host, new WebFragment())
                                        .put("flags", 18)
                                        .put("url", currentBean.url)
                                        .start();
                            }

                        } else if (currentBean.type == 1) {// 订单
                            new PageHost.IntentBuilder(host, new OrderListFragment()).start();
                        } else if (currentBean.type == 2) {

                            // Opens SecondAct with code 15200 and the bean's value as id.
                            new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 15200)
                                    .put("id", currentBean.value)
                                    .start();

                        } else if (currentBean.type == 3) {

                            // Type 3 opens no page; it only broadcasts event 13906 through
                            // EventCenter.
                            EventCenter.send(13906, 0, null);

                        } else if (currentBean.type == 4) {
                            if (currentBean.adBean != null) {
                                // 有数据，跳转的指定页面
                                int flag = 0;
                                // Flags are built bit by bit: needLogin 1 adds 16, isShare 1 adds
                                // 256, and 4 and 1 are always set. For example, needLogin 1 with
                                // isShare 0 gives 16|4|1 = 21; both set gives 277.
                                if (currentBean.adBean.needLogin == 1) {
                                    flag = flag | 16;
                                }
                                if (currentBean.adBean.isShare == 1) {
                                    flag = flag | 256;
                                }
                                new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 5100)
                                        .put("url", currentBean.adBean.shareUrl)
                                        .put("title", currentBean.adBean.title)
                                        .put("shareContent", currentBean.adBean.shareText)
                                        .put("bannerImg", currentBean.adBean.shareImg)
                                        .put("flags", flag | 4 | 1)
                                        .put("type", 2)
                                        .start();
                            } else {
                                if (host != null) {
                                    // A type 4 bean without ad data shows an error toast and opens
                                    // nothing.
                                    host.showToast("数据错误，跳转页面失败");
                                }
                            }

                        }else if(currentBean.type == 6){

                            new PageHost.IntentBuilder(host,new WealthFragment()).start();

                        }else if (currentBean.type == 5){

                            // Type 5 carries its target as JSON; an empty string or a parse that
                            // yields null is only logged and the tap does nothing.
                            if(TextUtils.isEmpty(currentBean.beanJson)){
                                log("mBean.beanJson == null");
                                return;
                            }
                            // 解析json
                            HomeListBean.SellInfo sellBean = JsonWrapper.fromJson(currentBean.beanJson,HomeListBean.SellInfo.class);
                            if(sellBean == null){
                                log("sellBean == null");
                                return ;
                            }
                            // Opens SecondAct with code 5100, the link and title from the parsed
                            // info, and flags 20.
                            new PageHost.IntentBuilder(host.getContext(),SecondAct.class,5100)
                                    .put("url",sellBean.link)
                                    .put("title",sellBean.title)
                                    .put("flags", 20)
                                    .start();
                        }


                    } else {

                        // 回答错误
                        host.sendMessage(16501, 0, null,0);
                    }


                }
                break;
            }
        }

        private void log(String msg) {
            // Logging is skipped when there is no host, so log can be called from any branch
            // without a null check.
            if (host == null) {
                return;
            }
            host.log(msg);
        }
    }
}

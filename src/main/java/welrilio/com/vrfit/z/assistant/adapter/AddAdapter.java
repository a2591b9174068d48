/*
 * Backs a list of discovered Bluetooth devices. add stores each name and uuid once, keyed by uuid,
 * and refreshes the list. getView binds one row per entry, and that row's connect button hands the
 * entry's uuid to the owning MainActivity. Rows are recycled through a view holder kept in each
 * row's tag.
 */
package welrilio.com.vrfit.z.assistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import welrilio.com.vrfit.z.assistant.R;
import welrilio.com.vrfit.z.assistant.activity.MainActivity;
import welrilio.com.vrfit.z.assistant.data.AddData;

/**
 * 새로운 디바이스를 추가하기 위한 Adapter 정의
 */
public class AddAdapter extends BaseAdapter {

    private ArrayList<AddData> mAl_AddList;
    private MainActivity mMainActivity;

    /**
     * Reassigned on every getView call, so it only refers to the row being bound at that moment.
     */
    CustomHolder holder = null;

    public AddAdapter(MainActivity mainActivity) {
        mMainActivity = mainActivity;
        mAl_AddList = new ArrayList<>();

        notifyDataSetChanged();
    }

    /**
     * 리스트의 아이템 갯수를 반환
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return this.mAl_AddList.size();
    }

    /**
     * 리스트 아이템의 객체 반환
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return this.mAl_AddList.get(position);
    }

    /**
     * 리스트 아이템의 ID 반환
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id; entries are only ever appended, so an entry keeps its
        // id.
        return position;
    }

    /**
     * 리스트 아이템을 이루는 레이아웃을 반환
     * @see android.widget.ListAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        // New rows inflate the layout and cache their child views in a holder stored as the tag;
        // recycled rows reuse that holder and skip the lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_add_item, parent, false);

            holder = new CustomHolder();
            holder.m_Name = convertView.findViewById(R.id.device_name);
            holder.m_Uuid = convertView.findViewById(R.id.uuid);
            holder.m_Connect = convertView.findViewById(R.id.connect);
            convertView.setTag(holder);
        } else {
            holder = (CustomHolder) convertView.getTag();
        }

        holder.m_Name.setText(this.mAl_AddList.get(position).name);
        holder.m_Uuid.setText(this.mAl_AddList.get(position).uuid);
        // A new listener is set on every bind, so a recycled row's button always uses the position
        // the row now shows.
        holder.m_Connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 사용자의 결정에 따라 블루투스 디바이스와 연결
                mMainActivity.showBLEDialogDismissEvent();
                // The dialog is dismissed and scanning is stopped before clickConnectBtn receives
                // the chosen uuid.
                mMainActivity.scanLeDevice(false);
                mMainActivity.clickConnectBtn(mAl_AddList.get(position).uuid);
            }
        });
        return convertView;
    }

    /**
     * 검색된 블루투스 디바이스를 아이템화 (같은 uuid 가 이미 있으면 무시)
     * @param name 디바이스 이름
     * @param uuid 디바이스 uuid
     */
    public void add(String name, String uuid) {

        // Linear scan by uuid; a device reported again, even under a different name, is ignored,
        // so the first name seen stays.
        for (int i = 0; i < mAl_AddList.size(); i++) {
            if (mAl_AddList.get(i).uuid.equals(uuid)) return;
        }

        this.mAl_AddList.add(new AddData(name, uuid));
        // Reached only when an entry was appended, so the list redraws with the new row.
        notifyDataSetChanged();
    }

    /**
     * Caches one row's name, uuid and connect views so recycled rows skip findViewById.
     */
    private class CustomHolder {
        TextView m_Name;
        TextView m_Uuid;
        ImageButton m_Connect;
    }
}

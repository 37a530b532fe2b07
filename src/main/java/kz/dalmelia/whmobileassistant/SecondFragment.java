/*
 * Main menu screen that sends the user to inventory, fast scanning, data viewing, analysis or
 * exchange, or launches a separate installed app. Each action is a method reached both from a
 * button and from a numbered command in onKeyUp. onViewCreated wires the buttons, hides those
 * whose feature is off, and registers this fragment as the activity's key and menu listener. Some
 * destinations are configured through static setters on FirstFragment and ViewDataFragment just
 * before navigating.
 */
package kz.dalmelia.whmobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.whmobileassistant.db.DB;

public class SecondFragment extends Fragment implements MainActivity.KeyListener, MainActivity.BottomMenuListener {

    /**
     * Clears fast mode before either route. With use_docs on, the route goes to the document
     * choice screen instead of straight to FirstFragment.
     */
    void inventory() {
        FirstFragment.setFastMode(false);
        if (Settings.use_docs())
            NavHostFragment.findNavController(SecondFragment.this).navigate(R.id.action_SecondFragment_to_docChoiceFragment);
        else NavHostFragment.findNavController(SecondFragment.this).navigate(R.id.action_SecondFragment_to_FirstFragment);
    }

    /**
     * Checks the setting itself, so the key command also does nothing when fast scan is off and
     * its button is hidden.
     */
    void fastScan() {
        if(Settings.use_fast_scan()) {
            FirstFragment.setFastMode(true);
            NavHostFragment.findNavController(SecondFragment.this).navigate(R.id.action_SecondFragment_to_FirstFragment);
        }
    }

    /**
     * Shares its destination with analyse, which differs only in row layout and dataset. Both are
     * set statically before navigate, and both pass false.
     */
    void viewData() {
        ViewDataFragment.setListId(R.layout.view_list_item);
        ViewDataFragment.setDataset(DB.getProducts(), false);
        NavHostFragment.findNavController(SecondFragment.this).navigate(R.id.action_SecondFragment_to_viewDataFragment);
    }

    void analyse() {
        ViewDataFragment.setListId(R.layout.analyse_list_item);
        ViewDataFragment.setDataset(DB.getReport(), false);
        NavHostFragment.findNavController(SecondFragment.this).navigate(R.id.action_SecondFragment_to_viewDataFragment);
    }

    void exchange() {
        NavHostFragment.findNavController(SecondFragment.this).navigate(R.id.action_SecondFragment_to_ExhangeFragment);
    }

    /**
     * Starts another installed app by package name; getLaunchIntentForPackage returns null when
     * that app is not installed, and then nothing happens.
     */
    void fixedAsserts() {
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("kz.dalmelia.fixedassertsbc");
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }
    /**
     * Only command is used and code is ignored. Commands 1 to 6 map to the six actions, and any
     * other value does nothing. Command 6 does not check the fast-scan setting, whereas its button
     * is hidden when fast scan is on.
     */
    @Override
    public void onKeyUp(int code, int command) {
        switch (command) {
            case 1:
                inventory();
                break;
            case 2:
                fastScan();
                break;
            case 3:
                viewData();
                break;
            case 4:
                analyse();
                break;
            case 5:
                exchange();
                break;
            case 6:
                fixedAsserts();
                break;
        }
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem item) {

    }

    /**
     * On screens that CommonUtils rates MINI, a compact layout is inflated. Both layouts need
     * every button id looked up in onViewCreated, since each lookup result is used without a null
     * check.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        if(CommonUtils.getScreenSize(MainActivity.getInstance()) == CommonUtils.ScreenSize.MINI)
            return inflater.inflate(R.layout.fragment_second_mini, container, false);
        else return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Buttons are looked up in the activity's view tree, not in the view passed in.
        getActivity().findViewById(R.id.btnInventory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inventory();
            }
        });

        if(Settings.use_fast_scan()) {
            getActivity().findViewById(R.id.btnFastScan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fastScan();
                }
            });
        }
        else getActivity().findViewById(R.id.btnFastScan).setVisibility(View.GONE);

        getActivity().findViewById(R.id.btnViewdata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewData();
            }
        });

        getActivity().findViewById(R.id.btnAnalyse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyse();
            }
        });

        getActivity().findViewById(R.id.btnExchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exchange();
            }
        });

        // The button stays only if the other app is installed and fast scan is off; otherwise GONE
        // removes it from the layout.
        if(getContext().getPackageManager().getLaunchIntentForPackage("kz.dalmelia.fixedassertsbc") != null &&
        !Settings.use_fast_scan()) {
            getActivity().findViewById(R.id.btnFixedAsserts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fixedAsserts();
                }
            });
        }
        else getActivity().findViewById(R.id.btnFixedAsserts).setVisibility(View.GONE);

        MainActivity.setMenuListener(this, new MainActivity.BottomMenuItem[0]);

        MainActivity.setKeyListener(this);
        // Document mode, the same check use_docs makes, picks the title and hides the analysis
        // button, though key command 4 still opens analysis.
        if(Constraints.FUNC_VERSION == Constraints.FuncVersion.fvDoc) {
            getActivity().setTitle("Mulex склад PROF");
            getActivity().findViewById(R.id.btnAnalyse).setVisibility(View.GONE);
        }
        else getActivity().setTitle("Mulex склад lite");

        // Applies the scale factor from Settings.interfaceDim, for example 1.2 for the middle
        // setting.
        CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());
    }
}
